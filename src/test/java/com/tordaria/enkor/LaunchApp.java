/*
 * Starts the app from its launcher intent and reports where it ends up. launch() sets
 * enkor.root_url to a freshly started Backend when the property is unset. It then starts the
 * launch activity and follows at most one further started activity before printing the view tree.
 * start() builds and sets up an activity, then pumps the main looper until the activity finishes
 * or three seconds pass. print() walks the views recursively, printing the text views.
 */
package com.tordaria.enkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Duration;

import backend.Backend;

/**
 * Not a test: the README's start command. Launches the app under Robolectric as Android's launcher
 * would, against the backend stand-in at enkor.root_url (or one started here), and prints the
 * screen it lands on and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The property is set before the first activity is built so every screen sees it.
        // Backend.start is given port 0, and the string it returns becomes the URL.
        if (System.getProperty("enkor.root_url") == null) {
            System.setProperty("enkor.root_url", new Backend(Path.of("stubs/backend/seed.json")).start(0));
        }
        Context app = RuntimeEnvironment.getApplication();
        Activity screen = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only one hop is followed; if the second screen starts yet another activity, that one is
        // neither started nor printed.
        if (next != null) {
            screen = start(next);
        }
        System.out.println("Landed on " + screen.getClass().getSimpleName() + ", showing:");
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // idleFor moves the looper clock two seconds to release delayed posts. The loop then idles
        // every 10 ms of real time for up to 3 seconds, so results produced off the main thread
        // get delivered, and it stops early once the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (long end = System.currentTimeMillis() + 3000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    private static void print(View view) {
        // A view that isn't visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint in parentheses; with no hint either, string
            // concatenation prints "(null)".
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
