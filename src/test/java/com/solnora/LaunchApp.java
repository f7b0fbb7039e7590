/*
 * launch wraps run so that the StandInProcess servers are stopped even when run throws. run loops
 * like a host: it builds the next started activity, drains the queue of started services, idles
 * the main looper, and then takes the next recorded activity intent. Each activity or service
 * started resets a quiet timer. The loop ends when nothing new has started for launch.seconds
 * seconds, or once 20 screens have been shown. show numbers each screen, prints its visible texts
 * through dump, and saves a PNG when the window has a size.
 */
package com.solnora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import com.solnora.standin.StandInProcess;

/**
 * The start: plays the host's part and no more. It starts the stand-ins of stubs/ (a second
 * program), registers the BKS key store type that Android provides, launches the activity that the manifest's
 * launcher intent names, then starts each service and activity the app asks for, idling the main
 * looper in between, and prints each screen it reaches (activity, visible texts) with a PNG of it
 * in target/screens. Not one of the tests (surefire's default includes don't match it): run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * Counts the screens shown; it numbers the PNG files and ends the loop at 20.
     */
    private int screens;

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        StandInProcess.start();
        try {
            run();
        } finally {
            StandInProcess.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private void run() throws Exception {
        // The provider is added only when none named "BC" is installed, so it is never listed
        // twice.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        // The first activity built is the launcher activity of the app's own package.
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Reset at each start; with the default of 20 seconds, the loop ends 20000 ms after the
        // last activity or service was started.
        long quietSince = System.currentTimeMillis();
        // The limit can be changed with the launch.seconds system property.
        long seconds = Long.getLong("launch.seconds", 20L);
        while (System.currentTimeMillis() - quietSince < seconds * 1000L && screens < 20) {
            if (next != null) {
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(cls, next).setup().get();
                // Runs the work the activity posted during setup, so the printed views show its
                // first state.
                shadowOf(Looper.getMainLooper()).idle();
                show(activity);
                quietSince = System.currentTimeMillis();
            }
            Intent service;
            // All queued services are started before the next activity, since their work may start
            // activities of its own.
            while ((service = host.getNextStartedService()) != null) {
                if (service.getComponent() == null) {
                    System.out.println("== service intent with no component: " + service);
                    // An intent with no component names no class to build, so it is printed and
                    // skipped.
                    continue;
                }
                System.out.println("== start service " + service.getComponent().getClassName() + " action " + service.getAction());
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Starts the service with flags 0 and start ID 1.
                Robolectric.buildService(cls, service).create().startCommand(0, 1);
                quietSince = System.currentTimeMillis();
            }
            // Lets posted work from the services run, so any activities it starts are queued
            // before the next read.
            shadowOf(Looper.getMainLooper()).idle();
            next = host.getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("== activity intent with no component: " + next);
                // Implicit activity intents are printed and dropped for the same reason as
                // services.
                next = null;
            }
            if (next == null) {
                // With nothing queued, it pauses for 100 ms so background threads can progress
                // instead of the loop spinning.
                Thread.sleep(100L);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        screens++;
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + screens + ": " + activity.getClass().getName());
        dump(decor, "  ");
        // The name pairs the screen number with the class, for example 3-SettingsActivity.png.
        File png = new File("target/screens/" + screens + "-" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        // Bitmap.createBitmap rejects a zero width or height, so a window that was never laid out
        // gets no PNG.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            OutputStream out = new FileOutputStream(png);
            try {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("   saved " + png);
        }
    }

    private static void dump(View v, String indent) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + v.getClass().getSimpleName() + " \"" + ((TextView) v).getText() + "\"");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children are printed with the same indent, so the output is a flat list of texts
                // in tree order.
                dump(g.getChildAt(i), indent);
            }
        }
    }
}
