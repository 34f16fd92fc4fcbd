package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

/**
 * Shows a game page with JavaScript on. RoadCityPage has already put the user's id and token
 * into the "url" extra.
 */
public class JavaScriptPage extends PageSingle {

	@Override
	public void onBuild() {
		setContentView(R.layout.java_script_page);
		Bundle extras = getExtras();

		TextView pagesTitle = (TextView) findViewById(R.id.pagesTitle);
		pagesTitle.setText(extras.getString("title"));

		findViewById(R.id.closeBttn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(extras.getString("url"));
	}
}
