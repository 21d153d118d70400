/*
 * Base for the Robolectric screen tests. Before each test the backend is started once per JVM, or
 * reset when already running, and its root is put in a system property. Helpers then store a login
 * in the app's database, open activities and follow the intents they start, and pump the main
 * looper until async replies land. They also bind list rows through the screen's adapter and tap
 * views found by their text.
 */
package com.tordaria.enkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.tordaria.enkor.utilhelper.DBController;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend stand-in once, resets it before each test and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Static, so every subclass in the JVM shares one backend and port.
     */
    protected static Backend backend;
    protected static int port;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            // The seed file comes from property enkor.seed, else from a path relative to the
            // working directory.
            backend = new Backend(Path.of(System.getProperty("enkor.seed", "stubs/backend/seed.json")));
            String root = backend.start(0);
            // Takes the digits between the last colon and the slash after it, so a root ending in
            // host:41234/api/ gives 41234.
            port = Integer.parseInt(root.replaceAll(".*:(\\d+)/.*", "$1"));
            System.setProperty("enkor.root_url", root);
        } else {
            backend.reset();
        }
    }

    /** Stores a stand-in user as ActivityLogin does after verify.php. */
    protected static void storeUser(String username) throws Exception {
        JSONObject u = backend.find("users", "username", username);
        DBController controller = new DBController(RuntimeEnvironment.getApplication());
        // The username, name, mobile, password and level come from the backend record; the other
        // fields get empty strings or "0".
        controller.logout();
        controller.insertPersonal(u.getString("username"), u.getString("name"),
                u.getString("mob"), "", u.getString("password"), u.getString("userlevel"), "0", "");
    }

    /** Runs the main looper until the condition holds, as replies arrive from the stand-in. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass, so one already true returns at once. Each
        // pass runs the main looper's pending tasks, where Volley delivers its replies, then
        // sleeps 10 ms for the network threads; after 10 seconds the wait fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Taking the next started intent removes it from the queue, so each started activity can
        // be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return open(type, intent);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Picks a spinner's entry on a dialog and lets the selection reach its listener. */
    protected static void select(Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth-first, in child order, for a TextView whose whole text equals the given text;
     * returns the first match or null.
     */
    protected static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A list's rows, each bound by the screen's own adapter. */
    protected static List<View> rows(RecyclerView recycler) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        List<View> items = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder bound by the adapter, so rows exist whether or not
            // the list has been laid out. A null adapter gives an empty list, and every call binds
            // anew.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            items.add(holder.itemView);
        }
        return items;
    }

    /** The text of a view in each row. */
    protected static List<String> column(RecyclerView recycler, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(recycler)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps the row that shows this text. */
    protected static void tapRow(RecyclerView recycler, String text) {
        // Clicks the first row that shows the text in any of its views.
        for (View row : rows(recycler)) {
            if (findText(row, text) != null) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row shows '" + text + "'");
    }

    protected static View dialogView() {
        // The decor view of the dialog shown last.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Taps the button with this text on the dialog shown last. */
    protected static void tapInDialog(String text) {
        View button = findText(dialogView(), text);
        if (button == null) {
            throw new AssertionError("no '" + text + "' in the dialog");
        }
        button.performClick();
    }
}
