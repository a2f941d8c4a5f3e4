package com.solvebex.laso;

import android.app.Activity;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts for the tests: made on the stub server and validated with the code it logs, then
 * logged in through the app's own login screen.
 */
public final class Accounts {

    public static final String PASSWORD = "secret1";
    private static final AtomicInteger sCount = new AtomicInteger();
    private static final AtomicLong sPhones = new AtomicLong(System.nanoTime() % 90000000);

    /** A new, unused e-mail address. */
    public static String newEmail() {
        return "user" + System.nanoTime() + "-" + sCount.incrementAndGet() + "@example.com";
    }

    /** The last SMS code the server sent for this e-mail. */
    public static String code(String email) {
        Matcher m = Pattern.compile("SMS to=\\S+ email=" + Pattern.quote(email) + " code=(\\d+)").matcher(Host.serverLog());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A phone number no other account has. */
    public static String phone() {
        return String.format(Locale.ROOT, "07%08d", sPhones.incrementAndGet() % 100000000);
    }

    /** Creates an account on the server, validated with its SMS code or still awaiting it; returns its e-mail. */
    public static String create(boolean validated) {
        String email = newEmail();
        String reply = post("create_account", "first_name=Ana&last_name=Test&password=" + PASSWORD + "&email=" + encode(email)
                + "&phone=" + phone() + "&gender=f");
        if (!reply.equals("{\"status\":\"ok\"}")) {
            throw new IllegalStateException(reply);
        }
        if (validated) {
            post("validate_phone", "email=" + encode(email) + "&code=" + code(email));
        }
        return email;
    }

    public static String create() {
        return create(true);
    }

    /** Logs the account in through the login screen, as a user would; returns the screen on top after. */
    public static Activity login(Host host, String email) {
        Activity login = host.launch(com.solvebex.laso.activities.LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        return host.click(R.id.btn_login);
    }

    /** A new validated account, logged in; returns its e-mail. */
    public static String loggedIn(Host host) {
        String email = create();
        login(host, email);
        if (!App.getInstance().getPreferences().isLoggedIn()) {
            throw new IllegalStateException("not logged in: " + email);
        }
        return email;
    }

    static String post(String endpoint, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Host.server() + "/" + endpoint + "/u/p").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            in.transferTo(reply);
            return reply.toString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
