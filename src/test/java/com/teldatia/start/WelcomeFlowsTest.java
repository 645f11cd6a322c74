/*
 * Walks the entry flows from the welcome screen: email registration, email login and Facebook
 * sign-in, plus the dialogs shown for empty, taken or wrong input. Screens are opened with follow
 * on the activity that started them, and results are passed back by hand with receiveResult, as
 * Robolectric does not deliver them on its own. assertWelcomeOpensMain is the shared end of the
 * successful flows: the child screen has finished, welcome gets its result code, finishes, and
 * opens a MainActivity that stays open. Success is also checked on the endpoint through the
 * session key the app stored.
 */
package com.teldatia.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.teldatia.AppSupport;
import com.teldatia.BaseActivity;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.endpoint.objects.User;
import com.teldatia.profile.ChangeProfilePictureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class WelcomeFlowsTest extends AppSupport {

    /** Passes the result of the screen Welcome started to Welcome and checks it opens the main screen. */
    private void assertWelcomeOpensMain(WelcomeActivity welcome, Intent started, Activity screen) {
        assertTrue(screen.isFinishing());
        // The intent passed must be the one welcome started, which is why callers peek it before
        // follow; the data is null because only the result code is forwarded.
        shadowOf(welcome).receiveResult(started, shadowOf(screen).getResultCode(), null);
        assertTrue(welcome.isFinishing());
        Activity main = follow(welcome);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
    }

    @Test
    public void registerThenSkipPictureOpensMain() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        tap(welcome, R.id.register_with_email);
        // Peeking reads the started intent without removing it from the queue, so it can be handed
        // back to welcome later.
        Intent started = shadowOf(welcome).peekNextStartedActivity();
        Activity register = follow(welcome);
        String email = newEmail();
        type(register, R.id.name, "New Artist");
        type(register, R.id.email, email);
        type(register, R.id.password, "pw1");
        tap(register, R.id.register);
        // The negative button on the picture dialog skips choosing a picture and ends
        // registration.
        click(awaitDialog(R.string.dialog_skip_choose_profile_picture_title), DialogInterface.BUTTON_NEGATIVE);
        assertWelcomeOpensMain(welcome, started, register);
        User me = (User) new EndpointConnector().getMe(BaseActivity.getSessionKey(mApplication));
        assertEquals("New Artist", me.getName());
        // Logging in again with the same email and password must give a Session, showing that the
        // account was stored with those credentials.
        assertTrue(new EndpointConnector().userLogin(email, "pw1") instanceof Session);
    }

    @Test
    public void registerRejectsEmptyAndTakenAndChoosesPicture() {
        String taken = newEmail();
        new EndpointConnector().userRegister("First", taken, "pw");
        Activity register = launch(RegisterActivity.class);
        type(register, R.id.name, "Second");
        type(register, R.id.password, "pw");
        tap(register, R.id.register);
        // The email is still empty, so the first attempt shows the enter-all-fields dialog.
        click(awaitDialog(R.string.dialog_enter_name_email_password_title), DialogInterface.BUTTON_POSITIVE);
        type(register, R.id.email, taken);
        tap(register, R.id.register);
        click(awaitDialog(R.string.dialog_user_already_exists_title), DialogInterface.BUTTON_POSITIVE);
        // An empty session key shows that neither failed attempt logged the user in.
        assertEquals("", BaseActivity.getSessionKey(mApplication));

        type(register, R.id.email, newEmail());
        tap(register, R.id.register);
        click(awaitDialog(R.string.dialog_skip_choose_profile_picture_title), DialogInterface.BUTTON_POSITIVE);
        // The positive button chooses a picture: registration starts ChangeProfilePictureActivity
        // for a result, flagged as coming from registration, and stays open until that result
        // arrives.
        ShadowActivity.IntentForResult picture = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(ChangeProfilePictureActivity.class.getName(), picture.intent.getComponent().getClassName());
        assertTrue(picture.intent.getBooleanExtra(ChangeProfilePictureActivity.EXTRA_FROM_REGISTER, false));
        assertFalse(register.isFinishing());
        shadowOf(register).receiveResult(picture.intent, Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
        // Registration finishes only after the picture screen returns OK, and it passes RESULT_OK
        // on.
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
    }

    @Test
    public void loginOpensMain() {
        String email = newEmail();
        new EndpointConnector().userRegister("Login User", email, "pw");
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        tap(welcome, R.id.login_with_email);
        Intent started = shadowOf(welcome).peekNextStartedActivity();
        Activity login = follow(welcome);
        type(login, R.id.email, email);
        type(login, R.id.password, "pw");
        tap(login, R.id.login);
        AlertDialog success = awaitDialog(R.string.dialog_login_successfully_title);
        // The login screen stays open while the success dialog shows; only the dialog's button
        // finishes it.
        assertFalse(login.isFinishing());
        click(success, DialogInterface.BUTTON_POSITIVE);
        assertWelcomeOpensMain(welcome, started, login);
    }

    @Test
    public void loginRejectsEmptyAndWrongPassword() {
        String email = newEmail();
        new EndpointConnector().userRegister("Login User", email, "pw");
        Activity login = launch(LoginActivity.class);
        type(login, R.id.email, email);
        tap(login, R.id.login);
        click(awaitDialog(R.string.dialog_enter_email_password_title), DialogInterface.BUTTON_POSITIVE);
        // PW differs from the registered pw only in case, and it must still be rejected.
        type(login, R.id.password, "PW");
        tap(login, R.id.login);
        click(awaitDialog(R.string.dialog_invalid_email_password_title), DialogInterface.BUTTON_POSITIVE);
        assertFalse(login.isFinishing());
        assertEquals("", BaseActivity.getSessionKey(mApplication));
    }

    @Test
    public void facebookLoginOpensMain() {
        WelcomeActivity welcome = launch(WelcomeActivity.class);
        tap(welcome, R.id.login_with_facebook);
        // Tapping starts the sign-in for a result, with the ProxyAuth action and the request code
        // LoginManager expects.
        ShadowActivity.IntentForResult signIn = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana.ProxyAuth", signIn.intent.getAction());
        assertEquals(LoginManager.REQUEST_CODE, signIn.requestCode);
        shadowOf(welcome).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "fb-" + newEmail()));
        AlertDialog dialog = awaitDialog(R.string.dialog_facebook_login_title);
        assertFalse(welcome.isFinishing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(welcome.isFinishing());
        Activity main = follow(welcome);
        assertTrue(main instanceof MainActivity);
        assertFalse(main.isFinishing());
        // A User from getMe with the stored key shows that the sign-in created a working session.
        assertTrue(new EndpointConnector().getMe(BaseActivity.getSessionKey(mApplication)) instanceof User);
    }
}
