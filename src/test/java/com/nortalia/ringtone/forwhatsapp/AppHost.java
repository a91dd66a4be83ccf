package com.nortalia.ringtone.forwhatsapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part of a run under Robolectric, as a device and a person would do it: starts the
 * stand-in server, grants what a person grants, launches activities the app starts, runs the main
 * looper with its background tasks, and prints and draws the screen. No job logic is here.
 */
public final class AppHost {

    private static StubServer server;

    private AppHost() {
    }

    /** Starts the stand-in server once per JVM, grants the app's permissions, gives media info. */
    public static void boot() throws Exception {
        // Started only while this field is null, so later boots in the same class loader reuse the
        // running server. The port comes from the stub.server.port property, 8089 by default.
        if (server == null) {
            server = StubServer.start(Integer.getInteger("stub.server.port", 8089));
        }
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        // requestedPermissions is null when the manifest asks for none, and granting is then
        // skipped.
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        // The device "plays" any source: 5 s long, ready 100 ms after prepare.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 100));
    }

    /** Launches an activity as the system would for this intent. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component, or getComponent() is null and this throws a
        // NullPointerException.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the activity the app started last, if any; returns it or null. */
    public static Activity follow() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        // Implicit intents, such as market links, have no component and are not launched.
        // getNextStartedActivity removes the intent from the queue either way.
        return next == null || next.getComponent() == null ? null : launch(next);
    }

    /** Runs the main looper (clock included) and lets background threads work, until done. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is real time, while the looper clock is simulated. Each pass advances the
        // looper 100 ms and sleeps at least 20 ms, so a 10000 ms timeout allows at most about 500
        // passes, or roughly 50 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Real background threads, such as AsyncTask workers, only make progress during this
            // sleep.
            Thread.sleep(20);
        }
        // Runs what is already due without moving the clock, so results posted during the last
        // pass arrive before this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Lets the background tasks still running end, with their results delivered on the looper. */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both the active count and the queue are checked, because a queued task is not counted as
        // active. The result is ignored, so a task still running after 10 s is left as it is.
        runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), 10000);
    }

    /** The texts a person sees on the activity's screen, one per line. */
    public static String visibleTexts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false if the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs the native graphics mode). */
    public static File drawPng(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a window that has not been laid out
        // gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
