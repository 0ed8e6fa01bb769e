package com.valvodex.generic;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The rules: the localized assets page help/rules.html in a web view. It slides in from the
 * bottom and leaves the same way.
 */
public class GenHelpActivity extends GenericActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setCustomActionBar(R.layout.activity_help_action_bar);

		WebView webView = findViewById(R.id.helpWebView);
		webView.loadUrl("file:///android_asset/" + GenAppUtils.getLocalizedAssetPath("help/rules.html"));
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
	}

	@Override
	protected void navigateUpActivity()
	{
		finish();
		overridePendingTransition(R.anim.slide_none, R.anim.slide_out_down);
	}
}
