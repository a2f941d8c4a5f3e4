/*
 * Robolectric tests that drive the account screens through Host and check two things: what the
 * views and dialogs show, and what Host.serverLog records. Checks for a request that must not
 * happen take the log before an action. They then search only the text added after it, so earlier
 * requests in the same test do not count. The Accounts helpers prepare server-side accounts, phone
 * numbers and SMS codes. The static helpers at the end read and write views by id.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvebex.laso.activities.BaseMenuActivity.MainMenuItem;
import com.solvebex.laso.activities.CreateAccountActivity;
import com.solvebex.laso.activities.HomeActivity;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.activities.MyDataActivity;
import com.solvebex.laso.activities.RecoverPwdActivity;
import com.solvebex.laso.activities.TermsCondsActivity;
import com.solvebex.laso.activities.ValidateAccountActivity;
import com.solvebex.laso.models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Create an account, validate it, recover the password, edit my data. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void createAnAccount() {
        // Each click that opens a screen returns the new activity. The test asserts on its type to
        // follow the navigation.
        Host host = new Host();
        host.launch(LoginActivity.class);
        Activity create = host.click(R.id.btn_createaccount);
        assertTrue(create instanceof CreateAccountActivity);
        assertTrue(host.click(R.id.link_terms_conds) instanceof TermsCondsActivity);
        assertTrue(host.texts().contains(create.getString(R.string.terms_conds_title)));
        // The terms screen is closed before the form is filled, so the following clicks act on the
        // create account screen again.
        host.top().finish();
        host.follow();

        host.click(R.id.gender);
        // Item 1 of the gender list is expected to set the field to "Female", as the next
        // assertion checks.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Host.idle();
        assertEquals("Female", text(create, R.id.gender));
        String email = Accounts.newEmail(), phone = Accounts.phone();
        type(create, R.id.firstname, "Ioana");
        type(create, R.id.lastname, "Test");
        type(create, R.id.telephone, phone);
        // "ioana@" fails the local email check, so the click should set a field error and send no
        // create_account request.
        type(create, R.id.email, "ioana@");
        type(create, R.id.password, "pass1");
        type(create, R.id.confirmpassword, "pass1");
        host.click(R.id.checkbox_terms_conds);
        assertTrue(((CheckBox) create.findViewById(R.id.checkbox_terms_conds)).isChecked());
        String before = Host.serverLog();
        host.click(R.id.btn_createaccount);
        assertEquals(create.getString(R.string.error_emailinvalid), error(create, R.id.email));
        assertFalse(Host.serverLog().substring(before.length()).contains("create_account"));

        type(create, R.id.email, email);
        Activity validate = host.click(R.id.btn_createaccount);
        assertTrue(validate instanceof ValidateAccountActivity);
        assertEquals(validate.getString(R.string.validate_text, phone), text(validate, R.id.validate_phone_number));
        // The server log records the SMS with the phone, the email and a code. This shows the
        // registration reached the server.
        assertTrue(Host.serverLog().contains("SMS to=" + phone + " email=" + email + " code="));
    }

    /** The server's 409 replies: an address awaiting its code, and one in use. */
    @Test
    public void reservedOrTakenAddressIsRefused() {
        Host host = new Host();
        Activity create = host.launch(CreateAccountActivity.class);
        type(create, R.id.firstname, "Ioana");
        type(create, R.id.lastname, "Test");
        // The gender text is typed straight into the field, which skips the picker dialog used in
        // createAnAccount.
        type(create, R.id.gender, "Female");
        type(create, R.id.password, "pass1");
        type(create, R.id.confirmpassword, "pass1");
        ((CheckBox) create.findViewById(R.id.checkbox_terms_conds)).setChecked(true);
        type(create, R.id.telephone, Accounts.phone());
        // create(false) gives the address still awaiting its code, the first 409 case.
        // create(true) below gives one already in use.
        type(create, R.id.email, Accounts.create(false));
        host.click(R.id.btn_createaccount);
        assertTrue(Host.dialogTexts().contains(create.getString(R.string.error_email_reserved, 10)));
        press(DialogInterface.BUTTON_POSITIVE);
        type(create, R.id.email, Accounts.create(true));
        host.click(R.id.btn_createaccount);
        assertTrue(Host.dialogTexts().contains(create.getString(R.string.error_email_taken)));
        assertTrue(host.top() instanceof CreateAccountActivity);
    }

    @Test
    public void validateWithTheSmsCodeAndResendIt() {
        Host host = new Host();
        String email = Accounts.create(false);
        // The validation screen is opened directly with the extras it reads: email, phone and
        // password.
        Activity validate = host.launch(new Intent(App.getInstance(), ValidateAccountActivity.class)
                .putExtra("email", email).putExtra("phone", "0700000000").putExtra("password", Accounts.PASSWORD));
        assertTrue(Host.dialogTexts().contains(validate.getString(R.string.code_sent_to_number, "0700000000")));
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty code must be refused on the device, with no validate_phone request in the log
        // after this point.
        String before = Host.serverLog();
        host.click(R.id.btn_createaccount);
        assertEquals(validate.getString(R.string.error_sms_code), error(validate, R.id.sms_code));
        assertFalse(Host.serverLog().substring(before.length()).contains("validate_phone"));

        host.click(R.id.btn_resend_code);
        assertTrue(Host.dialogTexts().contains(validate.getString(R.string.code_resent)));
        press(DialogInterface.BUTTON_POSITIVE);
        // "x" passes the local check but is rejected by the server, so the error arrives as a
        // dialog rather than a field error.
        type(validate, R.id.sms_code, "x");
        host.click(R.id.btn_createaccount);
        assertTrue(Host.dialogTexts().contains(validate.getString(R.string.error_invalid_code)));
        press(DialogInterface.BUTTON_POSITIVE);
        type(validate, R.id.sms_code, Accounts.code(email));
        // With the right code, the test expects the click to return null. It then checks that the
        // user is stored as logged in and that a device registration followed.
        assertNull(host.click(R.id.btn_createaccount));
        Preferences prefs = App.getInstance().getPreferences();
        assertTrue(prefs.isLoggedIn());
        assertEquals(email, prefs.getLoggedInUser().getEmail());
        assertTrue(Host.serverLog().substring(before.length()).contains("/register_device/"));
    }

    @Test
    public void recoverThePassword() throws Exception {
        Host host = new Host();
        String email = Accounts.create(true);
        host.launch(LoginActivity.class);
        Activity recover = host.click(R.id.btn_forgotpwd);
        assertTrue(recover instanceof RecoverPwdActivity);
        String before = Host.serverLog();
        // "ioana" is not a well-formed address and is refused locally, with no recover_pass
        // request.
        type(recover, R.id.email, "ioana");
        host.click(R.id.recoverpwd_btn);
        assertEquals(recover.getString(R.string.error_emailinvalid), error(recover, R.id.email));
        assertFalse(Host.serverLog().substring(before.length()).contains("recover_pass"));

        // A well-formed address with no account behind it. The server's refusal is shown as a
        // dialog with the same invalid email text.
        type(recover, R.id.email, "nobody." + email);
        host.click(R.id.recoverpwd_btn);
        assertTrue(Host.dialogTexts().contains(recover.getString(R.string.error_emailinvalid)));
        press(DialogInterface.BUTTON_POSITIVE);
        type(recover, R.id.email, email);
        host.click(R.id.recoverpwd_btn);
        assertTrue(Host.dialogTexts().contains(recover.getString(R.string.password_sent)));
        Activity login = AppointmentTest.ok(host);
        assertTrue(login instanceof LoginActivity);

        // Pattern.quote keeps the dots in the address literal. The group captures the new password
        // up to the next whitespace, and the test then logs in with it.
        Matcher mail = Pattern.compile("MAIL to=" + Pattern.quote(email) + " body=Your new password is (\\S+)").matcher(Host.serverLog());
        assertTrue(mail.find());
        type(login, R.id.email, email);
        type(login, R.id.password, mail.group(1));
        host.click(R.id.btn_login);
        assertTrue(App.getInstance().getPreferences().isLoggedIn());
    }

    @Test
    public void editMyDataAndValidateANewPhone() throws Exception {
        Host host = new Host();
        String email = Accounts.create(true);
        Accounts.login(host, email);
        host.launch(HomeActivity.class);
        Activity data = HomeTest.menu(host, MainMenuItem.MY_DATA);
        assertTrue(data instanceof MyDataActivity);
        assertEquals("Female", text(data, R.id.gender));
        String before = Host.serverLog();
        // An empty last name must be refused locally, with no my_account request sent.
        type(data, R.id.lastname, "");
        host.click(R.id.action_save);
        assertEquals(data.getString(R.string.error_mustcompletelastname), error(data, R.id.lastname));
        assertFalse(Host.serverLog().substring(before.length()).contains("my_account"));

        type(data, R.id.lastname, "Marin");
        ((CheckBox) data.findViewById(R.id.checkbox_notification2)).setChecked(false);
        host.click(R.id.action_save);
        assertTrue(Host.dialogTexts().contains(data.getString(R.string.my_data_data_updated)));
        assertTrue(AppointmentTest.ok(host) instanceof HomeActivity);
        // Authenticates directly against the server to read the stored user, instead of trusting
        // the app's own copy.
        User user = new User(new JSONObject(Accounts.post("authentication", "email=" + Accounts.encode(email) + "&password="
                + Accounts.PASSWORD)), Accounts.PASSWORD);
        assertEquals("Marin", user.getLastName());
        // The test expects the unchecked checkbox_notification2 to be saved as 0 for
        // SETTING_MSG_EMAIL, while SETTING_PUSH stays 1.
        assertEquals(0, user.getSetting(User.SETTING_MSG_EMAIL));
        assertEquals(1, user.getSetting(User.SETTING_PUSH));

        // Changing the phone number leads to the validation screen rather than saving at once. The
        // new phone is in the stored user only after the code is accepted.
        data = HomeTest.menu(host, MainMenuItem.MY_DATA);
        String phone = Accounts.phone();
        type(data, R.id.telephonenumber, phone);
        Activity validate = host.click(R.id.action_save);
        assertTrue(validate instanceof ValidateAccountActivity);
        type(validate, R.id.sms_code, Accounts.code(email));
        assertTrue(host.click(R.id.btn_createaccount) instanceof HomeActivity);
        assertTrue(App.getInstance().getPreferences().isLoggedIn());
        assertEquals(phone, App.getInstance().getPreferences().getLoggedInUser().getPhone());
    }

    /** A stored user with no gender is asked for one; a save that cannot reach the server says so. */
    @Test
    public void myDataAsksForAGenderAndReportsAFailedSave() {
        Host host = new Host();
        Accounts.loggedIn(host);
        Preferences prefs = App.getInstance().getPreferences();
        User user = prefs.getLoggedInUser();
        // Gender "0" is stored as the logged-in user's gender, and the screen should refuse to
        // save until one is chosen.
        user.setGender("0");
        prefs.setLoggedInUser(user);
        Activity data = host.launch(MyDataActivity.class);
        String before = Host.serverLog();
        host.click(R.id.action_save);
        assertEquals(data.getString(R.string.error_select_gender), error(data, R.id.gender));
        assertFalse(Host.serverLog().substring(before.length()).contains("my_account"));

        type(data, R.id.gender, "Female");
        // SyncTest.offline wraps the save so that its /my_account/ request fails. The screen
        // should then show the connection error dialog.
        SyncTest.offline("/my_account/", () -> host.click(R.id.action_save));
        // The dialog texts are passed as the assertion message, so a failure shows what was on
        // screen.
        assertTrue(String.valueOf(Host.dialogTexts()), String.valueOf(Host.dialogTexts()).contains(data.getString(R.string.error_connection)));
    }

    /** Types the text into a field of the screen. */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the field's current text as a String.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the field's error text, or null when no error is set.
     */
    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

}
