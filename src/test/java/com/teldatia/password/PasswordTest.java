/*
 * Tests the reset and change password screens against the backend. Each scenario registers a fresh
 * user through newUser, fills the form, and clicks through the dialogs in order. A confirm dialog
 * comes first when the input passes local checks, followed by a success or error dialog, and the
 * screen finishes only after success. The change tests check the outcome by logging in through
 * EndpointConnector: a Session means the password works and an EndpointError means it was refused.
 */
package com.teldatia.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.teldatia.AppSupport;
import com.teldatia.R;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.EndpointError;
import com.teldatia.endpoint.objects.Session;
import com.teldatia.start.LoginActivity;

import org.junit.Test;

public class PasswordTest extends AppSupport {

    /**
     * Registers with a fresh email and the given password and returns the email. The registration
     * answer itself is not checked.
     */
    private String newUser(String password) {
        String email = newEmail();
        new EndpointConnector().userRegister("Password User", email, password);
        return email;
    }

    @Test
    public void resetPasswordFromLoginLink() {
        String email = newUser("pw");
        Activity login = launch(LoginActivity.class);
        tap(login, R.id.forgot_password);
        Activity reset = follow(login);
        assertTrue(reset instanceof ResetPasswordActivity);
        type(reset, R.id.email, email);
        tap(reset, R.id.reset_password);
        // Reset asks for confirmation first. Accepting it sends the request, and the success
        // dialog follows.
        click(awaitDialog(R.string.dialog_reset_password_title), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(R.string.dialog_reset_password_successfully_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void resetPasswordRejectsEmptyAndUnknownEmail() {
        Activity reset = launch(ResetPasswordActivity.class);
        // An empty email is refused before any confirmation dialog.
        tap(reset, R.id.reset_password);
        click(awaitDialog(R.string.dialog_enter_email_title), DialogInterface.BUTTON_POSITIVE);
        // An email no account uses passes the confirm step, but the backend's answer brings the
        // invalid-email dialog and the screen stays open.
        type(reset, R.id.email, newEmail());
        tap(reset, R.id.reset_password);
        click(awaitDialog(R.string.dialog_reset_password_title), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(R.string.dialog_invalid_email_title), DialogInterface.BUTTON_POSITIVE);
        assertFalse(reset.isFinishing());
    }

    /**
     * Overwrites all four fields, so each call replaces the previous attempt, then taps change.
     * The caller awaits whichever dialog follows.
     */
    private static void fill(Activity change, String email, String old, String fresh, String repeat) {
        type(change, R.id.email, email);
        type(change, R.id.old_password, old);
        type(change, R.id.new_password, fresh);
        type(change, R.id.new_password_repeat, repeat);
        tap(change, R.id.change_password);
    }

    @Test
    public void changePasswordThenNewOneLogsIn() {
        String email = newUser("old");
        Activity change = launch(ChangePasswordActivity.class);
        fill(change, email, "old", "new", "new");
        click(awaitDialog(R.string.dialog_change_password_title), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(R.string.dialog_change_password_successfully_title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        assertTrue(new EndpointConnector().userLogin(email, "new") instanceof Session);
        assertTrue(new EndpointConnector().userLogin(email, "old") instanceof EndpointError);
    }

    @Test
    public void changePasswordRejectsEmptyDifferentAndWrongOld() {
        String email = newUser("old");
        Activity change = launch(ChangePasswordActivity.class);
        // An empty repeat field gives the missing-fields dialog with no confirm step.
        fill(change, email, "old", "new", "");
        click(awaitDialog(R.string.dialog_enter_email_password_change_password_title), DialogInterface.BUTTON_POSITIVE);
        // "new" and "New" count as different, so the repeat check is case-sensitive and refused
        // before any request.
        fill(change, email, "old", "new", "New");
        click(awaitDialog(R.string.dialog_passwords_not_equal_title), DialogInterface.BUTTON_POSITIVE);
        // A wrong old password is only detected by the backend after confirming, and the old
        // password must keep working.
        fill(change, email, "wrong", "new", "new");
        click(awaitDialog(R.string.dialog_change_password_title), DialogInterface.BUTTON_POSITIVE);
        click(awaitDialog(R.string.dialog_invalid_email_password_change_password_title), DialogInterface.BUTTON_POSITIVE);
        assertFalse(change.isFinishing());
        assertTrue(new EndpointConnector().userLogin(email, "old") instanceof Session);
    }
}
