/*
 * Checks that the app's default handler of uncaught exceptions mails a report and then passes the
 * crash on to the handler that was in place before it. RuntimeApp installs a recording handler
 * ahead of App.onCreate, so the app's handler has one to chain to. The test starts a local SMTPS
 * server, makes the JVM trust that server's certificate through the trust store properties, and
 * points the app at it with the laso.smtp settings. It then feeds one exception to the handler and
 * reads the single message received. The finally block clears the properties the test set and
 * stops the server.
 */
package com.solvebex.laso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/** An uncaught exception reaches the crash mailbox with the device fingerprint. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = CrashReportTest.RuntimeApp.class)
public class CrashReportTest {

    /**
     * Crashes the recording handler received. It is static because the handler is installed from
     * the application object, which the test never holds.
     */
    private static final List<Throwable> sPassedOn = new ArrayList<>();

    /**
     * The app as Android starts it: the runtime's handler of uncaught exceptions is in place
     * before the app's own, which passes each crash on to it.
     */
    public static class RuntimeApp extends App {
        @Override
        public void onCreate() {
            // This must run before super.onCreate. The test expects the handler in place after
            // onCreate to be a CustomExceptionHandler and the crash to arrive in sPassedOn, so
            // this handler has to be the earlier one.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sPassedOn.add(e));
            super.onCreate();
        }
    }

    @Test
    public void uncaughtExceptionIsMailed() throws Exception {
        // The server's certificate ships as a resource of the mail library. It is copied to a file
        // because the trust store property takes a path.
        File trust = File.createTempFile("greenmail", ".p12");
        trust.deleteOnExit();
        try (InputStream in = GreenMail.class.getResourceAsStream("/greenmail.p12")) {
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // These are set before the server starts and the mail goes out, so the client's TLS
        // handshake with the local server can succeed.
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // A dynamic port avoids clashing with a fixed one. The port actually bound is read back
        // when laso.smtp.port is set.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTPS.dynamicPort());
        mail.setUser("crash-sender@mail.example", "YOUR_SMTP_PASSWORD");
        mail.start();
        try {
            System.setProperty("laso.smtp.host", "127.0.0.1");
            System.setProperty("laso.smtp.port", String.valueOf(mail.getSmtps().getPort()));
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(String.valueOf(handler), handler instanceof CustomExceptionHandler);
            IllegalStateException crash = new IllegalStateException("crash for the report");
            // The handler is called directly instead of an exception being thrown, so the test
            // thread lives on to check the results.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(Collections.singletonList(crash), sPassedOn);

            // the runtime's handler ends the process, so the mail is out before the crash reaches it
            assertEquals(1, mail.getReceivedMessages().length);
            MimeMessage report = mail.getReceivedMessages()[0];
            assertEquals("[Laso error]", report.getSubject());
            assertEquals("crash-reports@mail.example", report.getAllRecipients()[0].toString());
            String body = GreenMailUtil.getBody(report);
            // Model and release come from the Build values the test runtime reports, so the body
            // is matched against those rather than fixed strings.
            assertTrue(body, body.contains("Device Model: " + Build.MODEL) && body.contains("Firmware Ver: " + Build.VERSION.RELEASE)
                    && body.contains("com.solvebex.laso version: ") && body.contains("IllegalStateException: crash for the report"));
        } finally {
            // laso.smtp.host is not cleared here; Host.server sets the same value.
            System.clearProperty("laso.smtp.port");
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
            mail.stop();
        }
    }
}
