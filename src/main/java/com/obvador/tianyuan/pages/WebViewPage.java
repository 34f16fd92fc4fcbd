package com.obvador.tianyuan.pages;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obvador.tianyuan.PageSingle;
import com.obvador.tianyuan.R;

/**
 * Shows the "url" extra under the "title" extra. Links open inside the page.
 */
public class WebViewPage extends PageSingle {

	@Override
	public void onBuild() {
		setContentView(R.layout.webview_page);
		Bundle extras = getExtras();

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
