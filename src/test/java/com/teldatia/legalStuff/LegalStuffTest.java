/*
 * Checks that the terms menu item opens LegalStuffActivity with the terms string as its toolbar
 * title and its WebView pointed at the terms URL resource.
 */
package com.teldatia.legalStuff;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.teldatia.AppSupport;
import com.teldatia.MainActivity;
import com.teldatia.R;

import org.junit.Test;

public class LegalStuffTest extends AppSupport {

    @Test
    public void termsOpenTheirPageUnderTheirTitle() {
        logIn("Reader");
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_terms);
        LegalStuffActivity legal = (LegalStuffActivity) follow(main);
        assertEquals(main.getString(R.string.main_action_terms), legal.getSupportActionBar().getTitle());
        // getLastLoadedUrl reports the URL handed to the WebView; Robolectric fetches no page.
        assertEquals(main.getString(R.string.main_terms_url), shadowOf((WebView) legal.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
