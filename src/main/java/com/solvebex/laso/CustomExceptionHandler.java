package com.solvebex.laso;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.android.mail.MailSender;

/**
 * Uncaught exception handler that emails the stack trace, together with device and
 * application version information, to a list of addresses before passing the
 * exception on to the previous default handler.
 */
class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final String[] emails; //list of email addresses
	private final Thread.UncaughtExceptionHandler defaultUEH;
	private final String version;

	//Constructor - called in the onCreate method of Application (or Activity) class
	public CustomExceptionHandler(Context ctx, String[] emails) {
		this.emails = emails;
		// Captures the handler in place at construction time, so this object must be created after
		// any other handler is installed.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		version = getVersionFingerPrint(ctx);
	}


	//This method is called on an uncaught exception
	//If the emails list is not null, is calls sendEmail
	//The exception is re-thrown to the defaultUEH
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		//get the stack trace
		final Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		//send the mail
		if(emails != null) {
			// The mail goes out on its own thread; wait for it, as the default handler ends the process.
			try {
				sendEmail(stacktrace).join();
			} catch (InterruptedException ie) {
				FirebaseCrashlytics.getInstance().recordException(ie);
			}
		}

		//throw to default UEH
		defaultUEH.uncaughtException(t, e);
	}


	//Sends the error mail to the emails list, on a thread it returns (null without emails)
	//To be called only from outside in some extreme cases, when you need to send an email on a caught exception
	public Thread sendEmail(String stacktrace) {
		Thread sender = null;
		if(emails != null) {
			sender = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						MailSender mailSender = new MailSender("smtp.gmail.com", 465, "crash-sender@mail.example", "YOUR_SMTP_PASSWORD");
						// One connection is opened, and one message is sent per address.
						for (String email : emails) {
							mailSender.sendMail("[Laso error]",
									version + stacktrace,
									"crash-sender@mail.example",
									email);
						}
					} catch (Exception e) {
						// Send failures are recorded to Crashlytics and never rethrown.
						FirebaseCrashlytics.getInstance().recordException(e);
					}

				}
			});
			sender.start();
		}
		return sender;
	}

	private String getFormattedKernelVersion() {
		String procVersionStr;

		// Only the first line is read; any read error gives "Unavailable".
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256)) {
			procVersionStr = reader.readLine();
		} catch (IOException e) {
			return "Unavailable";
		}

		final String PROC_VERSION_REGEX =
				"\\w+\\s+" + /* ignore: Linux */
						"\\w+\\s+" + /* ignore: version */
						"([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
						"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (user@host) */
						"\\(.*?(?:\\(.*?\\)).*?\\)\\s+" + /* ignore: (gcc ..) */
						"([^\\s]+)\\s+" + /* group 3: #26 */
						"(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
						"(.+)"; /* group 4: date */

		Pattern p = Pattern.compile(PROC_VERSION_REGEX);
		Matcher m = p.matcher(procVersionStr);

		if (!m.matches()) {
			return "Unavailable";
		} else if (m.groupCount() < 4) {
			return "Unavailable";
		} else {
			return (new StringBuilder(m.group(1))).append(" / ").append(m.group(2)).append(" ").append(m.group(3)).append(" / ")
					.append(m.group(4)).toString();
		}
	}

	/**
	 * Returns a string that contains information about the current version of
	 * the android OS and about the current version of the application being used
	 *
	 * @param cx  The context used to look up the package information
	 * @return A String containing android and package version information
	 */
	private String getVersionFingerPrint(Context cx) {
		String baseBand = System.getProperty("gsm.version.baseband", "unknown");

		// Built once in the constructor and prefixed to every stack trace; the trailing blank line
		// separates it from the trace.
		String fingerPrint = String.format("Device Model: %s\n" +
						"Build Number: %s\n" +
						"Firmware Ver: %s\n" +
						"Baseband Ver: %s\n" +
						"Kernel Ver: %s\n\n",
				Build.MODEL,                       // Device Model
				Build.DISPLAY,                     // Build Number
				Build.VERSION.RELEASE,             // Firmware Ver
				baseBand,                          // Baseband Ver
				getFormattedKernelVersion());      // Kernel Ver

		// Try to add this information to the fingerprint
		try {
			String pkgName = cx.getPackageName();
			PackageInfo pkgInf = cx.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_META_DATA);
			fingerPrint += pkgName + " version: " + pkgInf.versionName + "(" + pkgInf.versionCode + ")" + "\n\n";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
			// Without package info the fingerprint still returns, with a placeholder line.
			fingerPrint += "No version information" + "\n\n";
		}

		return fingerPrint;
	}
}
