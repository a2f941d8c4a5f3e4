package com.solvebex.laso;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.android.volley.RequestQueue;
import com.solvebex.laso.connection.Connection;
import com.solvebex.laso.connection.VolleyQueue;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, as Android would do it, for the start command and the tests: the stub server on
 * loopback, the work enqueued for the job services run on a worker thread, the main looper idled
 * while replies are awaited, and the activities the app starts created in a back stack, with
 * results handed back to the activity that asked for them.
 */
public final class Host {

    private static final long TIMEOUT = 20000;

    /** The back stack; the last started activity is on top. */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<Integer> mRequestCodes = new ArrayDeque<>();
    /** Intents the app started that no activity of the app answers, such as links. */
    public final List<Intent> external = new ArrayList<>();
    /** Requests sent and not yet answered. */
    private final AtomicInteger mPending = new AtomicInteger();
    private boolean mListening;

    /**
     * A new start of the app: the server is up before Connection first reads laso.api, and the
     * session token, which lives in a static field, is only what the stored user brings, as in a
     * new process.
     */
    public Host() {
        server();
        if (App.getInstance().getPreferences().getLoggedInUser() == null) {
            Connection.setToken(null);
        }
    }

    /** Starts the server once per JVM and points the app at it through the laso.api setting. */
    public static String server() {
        synchronized (System.class) {
            // the crash mails of a non-debuggable build go to this machine, not to the host the code names
            System.setProperty("laso.smtp.host", "127.0.0.1");
            String url = System.getProperty("laso.api");
            if (url != null) {
                return url;
            }
            try {
                File log = File.createTempFile("stub-server", ".log");
                log.deleteOnExit();
                final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                        "-cp", System.getProperty("java.class.path"), "stubserver.StubServer", "0")
                        .redirectErrorStream(true).redirectOutput(log).start();
                Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
                Pattern listening = Pattern.compile("listening on (http://\\S+)");
                long end = System.currentTimeMillis() + TIMEOUT;
                while (url == null) {
                    Matcher m = listening.matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
                    if (m.find()) {
                        url = m.group(1);
                    } else if (!process.isAlive() || System.currentTimeMillis() > end) {
                        throw new IllegalStateException("stub server did not start: " + Files.readString(log.toPath()));
                    } else {
                        Thread.sleep(50);
                    }
                }
                System.setProperty("laso.server.log", log.getPath());
                System.setProperty("laso.api", url);
                return url;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the server has written so far, in place of its SMS gateway and mail. */
    public static String serverLog() {
        try {
            return Files.readString(new File(System.getProperty("laso.server.log")).toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper's due tasks. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs each job enqueued so far: the service is created and its onHandleWork runs on a worker
     * thread while the main looper keeps running what the job posts to it.
     */
    public static void runJobs() {
        while (true) {
            final Intent work;
            synchronized (ShadowJobIntentService.sQueue) {
                if (ShadowJobIntentService.sQueue.isEmpty()) {
                    return;
                }
                work = ShadowJobIntentService.sQueue.remove(0);
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends JobIntentService> type = (Class<? extends JobIntentService>) Class.forName(work.getComponent().getClassName());
                final JobIntentService service = Robolectric.buildService(type, work).create().get();
                final Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                final Throwable[] failure = new Throwable[1];
                Thread worker = new Thread(() -> {
                    try {
                        handle.invoke(service, work);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }, type.getSimpleName());
                worker.start();
                long end = System.currentTimeMillis() + TIMEOUT;
                while (worker.isAlive() && System.currentTimeMillis() < end) {
                    idle();
                    worker.join(5);
                }
                idle();
                service.onDestroy();
                if (failure[0] != null) {
                    throw new IllegalStateException("job failed: " + type.getSimpleName(), failure[0]);
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper and runs the jobs until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            idle();
            runJobs();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Starts an activity as the launcher would and follows what it starts. */
    public Activity launch(Intent intent) {
        server();
        if (!mListening) {
            mListening = true;
            VolleyQueue.getInstance(App.getInstance()).getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    mPending.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    mPending.decrementAndGet();
                }
            });
        }
        push(intent, -1);
        return follow();
    }

    public Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(App.getInstance(), type.getName()));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /**
     * Waits for the app's replies and jobs, then creates the activities it started and closes the
     * ones it finished, until the screen on top is settled; returns it.
     */
    public Activity follow() {
        while (true) {
            waitFor(() -> mPending.get() == 0);
            Activity top = top();
            if (top == null) {
                return null;
            }
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                shadow.getNextStartedActivity();
                if (next.intent.getComponent() == null
                        || !next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                    external.add(next.intent);
                } else {
                    mStack.peek().pause();
                    push(next.intent, next.requestCode);
                }
                continue;
            }
            if (top.isFinishing()) {
                ActivityController<? extends Activity> finished = mStack.pop();
                int requestCode = mRequestCodes.pop();
                finished.pause().stop().destroy();
                if (!mStack.isEmpty()) {
                    ActivityController<? extends Activity> parent = mStack.peek();
                    parent.stop().restart();
                    if (requestCode >= 0) {
                        ShadowActivity finishedShadow = shadowOf(finished.get());
                        shadowOf(parent.get()).receiveResult(finished.getIntent(),
                                finishedShadow.getResultCode(), finishedShadow.getResultIntent());
                    }
                    parent.resume();
                }
                continue;
            }
            return top;
        }
    }

    private void push(Intent intent, int requestCode) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            mStack.push(controller);
            mRequestCodes.push(requestCode);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Clicks a view of the top screen and follows what the click starts. */
    public Activity click(int id) {
        View view = top().findViewById(id);
        if (view == null || !view.performClick()) {
            throw new IllegalStateException("nothing to click: " + top().getResources().getResourceName(id));
        }
        return follow();
    }

    /** Writes the top screen as a PNG file. */
    public File screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts shown on the top screen, one a line. */
    public String texts() {
        return texts(top().getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, if it still shows, else null. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts shown in a view and its children, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
