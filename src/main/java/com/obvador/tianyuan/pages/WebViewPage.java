/*
 * Shows a web page from the "url" extra, with the "title" extra in the header, using a
 * WebViewClient so tapped links load in this WebView. The share button is visible only when
 * "isShare" is true, and an absent extra counts as false. Tapping it asks for login first, then
 * shares the title followed by the link through shareText.
 */
package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obvador.tianyuan.App;
import com.obvador.tianyuan.PageIntent;
import com.obvador.tianyuan.R;

/**
 * Shows the "url" extra under the "title" extra. Links open inside the page. With "isShare" it
 * offers to share the page's title and link.
 */
public class WebViewPage extends PageUMSingle {

	@Override
	public void onBuild() {
		super.onBuild();
		setContentView(R.layout.webview_page);
		final Bundle extras = getExtras();

		View shareBttn = findViewById(R.id.shareBttn);
		shareBttn.setVisibility(extras.getBoolean("isShare") ? View.VISIBLE : View.GONE);
		shareBttn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login state is checked on each tap, so a login made after the page opened is
				// picked up.
				if (((App) getApplication()).getUserToken() == null)
					startPagement(new PageIntent(WebViewPage.this, UsrLogin.class));
				else
					shareText(extras.getString("title"), extras.getString("title") + " " + extras.getString("url"));
			}
		});

		TextView webTitle = (TextView) findViewById(R.id.webTitle);
		webTitle.setText(extras.getString("title"));

		findViewById(R.id.closeBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(extras.getString("url"));
	}
}
