package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.solvebex.laso.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInAndRegistersTheDevice() {
        Host host = new Host();
        String email = Accounts.create();
        Accounts.login(host, email);
        assertTrue(App.getInstance().getPreferences().isLoggedIn());
        assertEquals(email, App.getInstance().getPreferences().getLoggedInUser().getEmail());
        assertTrue(Host.serverLog().contains("register_device"));
    }

    @Test
    public void wrongPasswordShowsTheMessage() {
        Host host = new Host();
        String email = Accounts.create();
        Activity login = host.launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        host.click(R.id.btn_login);
        assertTrue(host.top() instanceof LoginActivity);
        assertFalse(App.getInstance().getPreferences().isLoggedIn());
        assertTrue(Host.dialogTexts(), Host.dialogTexts().contains(host.top().getString(R.string.error_invalid_credentials)));
    }
}
