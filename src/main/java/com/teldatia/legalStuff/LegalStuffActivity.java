/*
 * Shows a web page in a WebView under an action-bar title, both read from the launching Intent's
 * "url" and "title" extras, and reports a "Web View" screen view on each resume.
 */
package com.teldatia.legalStuff;

import android.os.Bundle;
import android.webkit.WebView;

import com.teldatia.BaseActivity;
import com.teldatia.R;

public class LegalStuffActivity extends BaseActivity {

    /**
     * Callers put the page address and title under these keys; either one may be absent.
     */
    public static final String PUT_EXTRA_URL = "url";
    public static final String PUT_EXTRA_TITLE = "title";

    String mUrl, mTitle;

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUrl = getIntent().getStringExtra(LegalStuffActivity.PUT_EXTRA_URL);
        mTitle = getIntent().getStringExtra(LegalStuffActivity.PUT_EXTRA_TITLE);

        // Must come before the action-bar calls and findViewById below, which depend on the
        // inflated layout.
        setContentView(R.layout.activity_legal_stuff);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

        // An absent or empty title leaves the action bar's default title in place.
        if(mTitle != null && !mTitle.isEmpty()) {
            getSupportActionBar().setTitle(mTitle);
        }

        mWebView = (WebView) findViewById(R.id.webView);

        // With no usable url the WebView stays blank and nothing is loaded.
        if(mUrl != null && !mUrl.isEmpty()) {
            mWebView.loadUrl(mUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendGoogleAnalyticsScreenView("Web View");
    }

}
