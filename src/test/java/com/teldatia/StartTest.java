/*
 * Drives the app's entry in two states. With no session, MainActivity finishes itself and hands
 * over to WelcomeActivity, which shows its email-register button and its video. After logIn,
 * MainActivity stays open. Confirming the logout dialog then finishes it, opens WelcomeActivity
 * and leaves the stored session key as the empty string.
 */
package com.teldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.teldatia.start.WelcomeActivity;

import org.junit.Test;

public class StartTest extends AppSupport {

    @Test
    public void loggedOutStartShowsWelcomeWithItsVideoAndButtons() {
        MainActivity main = launch(MainActivity.class);
        assertTrue(main.isFinishing());
        Activity welcome = follow(main);
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register_with_email).getVisibility());
        assertTrue(welcome.findViewById(R.id.video).isShown());
    }

    @Test
    public void loggedInStartShowsMainAndLogoutReturnsToWelcome() {
        logIn("Main User");
        MainActivity main = launch(MainActivity.class);
        assertTrue(!main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.action_logout);
        click(awaitDialog(R.string.dialog_logout_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(follow(main) instanceof WelcomeActivity);
        // Logout has to reset the key stored for the application, not just leave the screen, or
        // the next start would skip the welcome screen.
        assertEquals("", BaseActivity.getSessionKey(mApplication));
    }
}
