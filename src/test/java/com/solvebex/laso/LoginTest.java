/*
 * Checks logging in. A validated account ends up logged in, with its email stored and the device
 * registered on the server under the installation id. An unreachable server leaves the user on the
 * login screen with the connection error in a dialog. A malformed email is rejected on the form,
 * and a wrong password by the server. An unvalidated account has its user stored but is sent to
 * validation without being logged in. Server effects are read from the part of the shared server
 * log written after each step.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.solvebex.laso.activities.LoginActivity;
import com.solvebex.laso.activities.ValidateAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInAndRegistersTheDevice() {
        Host host = new Host();
        String email = Accounts.create(true);
        String before = Host.serverLog();
        List<String> sent = new ArrayList<>();
        // Records the URL of each request queued during login. The listener is removed in the
        // finally block so it does not outlive this test.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request.getUrl());
            }
        };
        SyncTest.queue().addRequestEventListener(listener);
        try {
            Accounts.login(host, email);
        } finally {
            SyncTest.queue().removeRequestEventListener(listener);
        }
        assertTrue(App.getInstance().getPreferences().isLoggedIn());
        assertEquals(email, App.getInstance().getPreferences().getLoggedInUser().getEmail());
        assertTrue(Host.serverLog().substring(before.length()).contains("/register_device/"));
        // registered under this installation's id, once it is known
        String uid = App.getInstance().getPreferences().getDeviceUid();
        // The device uid is read after login, and one register_device request must carry it as
        // deviceuid. A null uid fails the check.
        assertTrue(sent.toString(), uid != null && sent.stream().anyMatch(url -> url.contains("/register_device/") && url.contains("deviceuid=" + uid)));
    }

    @Test
    public void unreachableServerShowsTheConnectionError() {
        Host host = new Host();
        Activity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(Accounts.newEmail());
        ((EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
        // The click runs inside SyncTest.offline for the authentication path. The test then
        // expects the user to stay on login with the connection error shown in a dialog.
        SyncTest.offline("/authentication/", () -> host.click(R.id.btn_login));
        assertTrue(host.top() instanceof LoginActivity);
        assertTrue(String.valueOf(Host.dialogTexts()), String.valueOf(Host.dialogTexts()).contains(login.getString(R.string.error_connection)));
    }

    @Test
    public void wrongPasswordShowsTheMessage() {
        Host host = new Host();
        String email = Accounts.create(true);
        Activity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email.replace("@", ""));
        ((EditText) login.findViewById(R.id.password)).setText(Accounts.PASSWORD);
        String before = Host.serverLog();
        host.click(R.id.btn_login);
        assertEquals(login.getString(R.string.error_emailinvalid), AccountTest.error(login, R.id.email));
        assertFalse(Host.serverLog().substring(before.length()).contains("authentication"));

        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        host.click(R.id.btn_login);
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(App.getInstance().getPreferences().isLoggedIn());
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains(host.top().getString(R.string.error_invalid_credentials)));
    }

    @Test
    public void unvalidatedAccountGoesToValidation() {
        Host host = new Host();
        String email = Accounts.create(false);
        // Accounts.login returns the screen login ends on, which here is the validation screen.
        Activity validate = Accounts.login(host, email);
        assertTrue(validate instanceof ValidateAccountActivity);
        assertEquals(email, validate.getIntent().getStringExtra("email"));
        Preferences prefs = App.getInstance().getPreferences();
        // The user is stored with the email, yet isLoggedIn stays false while the account is
        // unvalidated.
        assertEquals(email, prefs.getLoggedInUser().getEmail());
        assertFalse(prefs.isLoggedIn());
    }
}
