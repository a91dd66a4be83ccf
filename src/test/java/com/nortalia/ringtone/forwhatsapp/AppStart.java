package com.nortalia.ringtone.forwhatsapp;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app as a launcher would, under Robolectric, with the stand-in
 * server, then prints the main screen's texts and writes target/main-screen.png. Not a test
 * (no assertions); run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.boot();
        // The class name is spelled as it is declared. This is the entry the launcher starts.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortalia.ringtone.forwhatsapp",
                        "com.nortalia.ringtone.forwhatsapp.StartAcitivity");
        Activity splash = AppHost.launch(launcher);
        // The splash finishing is the sign that it has started the next activity.
        AppHost.runUntil(splash::isFinishing, 10000);
        // Null if the splash started no activity with an explicit component.
        Activity main = AppHost.follow();
        // The condition is never true, so this always runs the full app.run.ms (8000 ms by
        // default) and returns false. It only lets the app work.
        AppHost.runUntil(() -> false, Long.getLong("app.run.ms", 8000));
        System.err.println("== " + main.getClass().getSimpleName() + " ==");
        System.err.print(AppHost.visibleTexts(main));
        System.err.println("== screen: " + AppHost.drawPng(main, "main-screen").getAbsolutePath());
    }
}
