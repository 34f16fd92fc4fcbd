/*
 * Lists three order categories, and each entry calls onClickToNext with its own key. onClickToNext
 * sends a user who has no UserToken to UsrLogin, and a logged-in user to the matching order page.
 * Closing always reports result -1 to the opener.
 */
package com.obvador.tianyuan.pages;

import android.view.View;
import android.widget.Button;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;
import com.obvador.tianyuan.UserToken;

public class UsrOrder extends PageSingle
{
	@Override
	public void onBuild()
	{
		setContentView(R.layout.usr_order);

		Button closeBttn = (Button)findViewById(R.id.closeBttn);
		closeBttn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				close();
			}
		});

		View seedorder = (View)findViewById(R.id.seedorder);
		View shoporder = (View)findViewById(R.id.shoporder);
		View sendorder = (View)findViewById(R.id.sendorder);

		seedorder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickToNext("seed");
			}
		});

		shoporder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickToNext("shop");
			}
		});

		sendorder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickToNext("send");
			}
		});
	}
	
	@Override
	public void onClose()
	{
		// Reports -1 however the page is closed, including through the close button.
		setResult(-1, null);
	}

	/**
	 * The login check comes first, so a user with no token always gets the login page. For a
	 * logged-in user, a key other than the three shown does nothing.
	 */
	private void onClickToNext(String style)
	{
		App app = (App)getApplication();
		UserToken user = app.getUserToken();

		if (user == null)
		{
			// Started without a request code, so this page is not told when the login finishes.
			PageIntent intent = new PageIntent(UsrOrder.this, UsrLogin.class);
			startPagement(intent);
		}
		else if (style.equals("seed"))
		{
			PageIntent intent = new PageIntent(UsrOrder.this, SeedOrder.class);
			startPagement(intent);
		}
		else if (style.equals("shop"))
		{
			PageIntent intent = new PageIntent(UsrOrder.this, ShopOrder.class);
			startPagement(intent);
		}
		else if (style.equals("send"))
		{
			PageIntent intent = new PageIntent(UsrOrder.this, SendOrder.class);
			startPagement(intent);
		}
	}
}
