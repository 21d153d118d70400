/*
 * Launches the app through the package's launch intent and checks that it resolves to
 * ActivitySplash. With no stored user, the splash fills MyApplication's static pick lists from the
 * backend and opens login; with a stored user, it opens home. With no active network it shows the
 * noInternet panel, and reload retries once the network is restored. With the backend stopped, the
 * same panel reports maintenance.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.tordaria.enkor.ui.ActivityLogin;
import com.tordaria.enkor.ui.ActivitySplash;
import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.utilhelper.MyApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class StartTest extends AppTestSupport {

    private ActivitySplash launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivitySplash.class.getName(), launcher.getComponent().getClassName());
        ActivitySplash splash = open(ActivitySplash.class, launcher);
        // The looper clock is moved two seconds so tasks delayed during creation run; callers then
        // wait for the screen to finish or change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    @Test
    public void withNoStoredUserFillsThePickListsAndOpensLogin() throws Exception {
        ActivitySplash splash = launch();
        waitFor(splash::isFinishing);
        next(splash, ActivityLogin.class);
        // Each pick list starts with a Select entry, so real items begin at index 1:
        // customerList.get(1) is the first customer and technicianList.get(3) the third
        // technician.
        assertEquals("[Select, Television, Refrigerator, Washing Machine]", MyApplication.categoryList.toString());
        assertEquals("[Select, North Service Centre, South Service Centre]", MyApplication.serviceCenterList.toString());
        assertEquals("John Mathew (9300000001)", MyApplication.customerList.get(1).getName());
        assertEquals("9100000002", MyApplication.technicianList.get(3).getData());
    }

    @Test
    public void withAStoredUserOpensHome() throws Exception {
        storeUser("admin");
        ActivitySplash splash = launch();
        waitFor(splash::isFinishing);
        next(splash, ActivityHome.class);
    }

    @Test
    public void withNoNetworkShowsReloadWhichTriesAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before being nulled so it can be put back for the reload
        // step.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivitySplash splash = launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.noInternet).getVisibility());
        assertEquals("No Network Found", text(splash, R.id.title));

        shadowOf(cm).setActiveNetworkInfo(network);
        splash.findViewById(R.id.reloadBtn).performClick();
        // Reload hides the panel at once, then the next two seconds of looper time let the launch
        // go on to login.
        assertEquals(View.GONE, splash.findViewById(R.id.noInternet).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(splash::isFinishing);
        next(splash, ActivityLogin.class);
    }

    @Test
    public void whenTheBackendCannotBeReachedShowsServerUnderMaintenance() throws Exception {
        // With the backend stopped, requests fail. The finally block restarts it on the same port
        // so later tests still reach it, even if an assertion throws.
        backend.stop();
        try {
            ActivitySplash splash = launch();
            waitFor(() -> splash.findViewById(R.id.noInternet).getVisibility() == View.VISIBLE);
            assertEquals("Server Under Maintenance", text(splash, R.id.title));
            // A hidden progress bar shows that loading stopped rather than still running.
            assertEquals(View.GONE, splash.findViewById(R.id.progressBar).getVisibility());
        } finally {
            backend.start(port);
        }
    }
}
