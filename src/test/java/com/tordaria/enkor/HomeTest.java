/*
 * Exercises the home screen for several stored user levels under Robolectric. home() stores a
 * user, opens ActivityHome and drains the main looper. The tests then read the dashboard counts,
 * the fragment placed in R.id.role and the menu titles, and tap menu rows to inspect the Intent
 * each tap started. Other tests fire a swipe refresh after editing the backend's call data, and
 * confirm the logout dialog. The last test drives ActivityChangePassword from field validation
 * through the server check to logging in again with the new password.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordaria.enkor.ui.ActivityLogin;
import com.tordaria.enkor.ui.admin.FragmentAdmin;
import com.tordaria.enkor.ui.call.ActivityCallList;
import com.tordaria.enkor.ui.changepassword.ActivityChangePassword;
import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.ui.scanproduct.ActivityScanProduct;
import com.tordaria.enkor.ui.servicecenter.FragmentServiceCenter;
import com.tordaria.enkor.ui.storekeeper.FragmentStoreKeeper;
import com.tordaria.enkor.ui.technician.FragmentTechnician;
import com.tordaria.enkor.ui.transfer.ActivityTransfer;
import com.tordaria.enkor.utilhelper.DBController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

public class HomeTest extends AppTestSupport {

    /**
     * The user is stored before the activity is created so the screen opens as that user. Idling
     * the main looper runs the work posted during creation before the caller looks at views.
     * Counts can still arrive later, which is why callers wait on R.id.assigned before reading
     * them.
     */
    private ActivityHome home(String username) throws Exception {
        storeUser(username);
        ActivityHome home = open(ActivityHome.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Returns the next Intent the activity started after tapping the row, or null when the tap
     * started nothing, as with Logout. Robolectric's getNextStartedActivity removes the Intent it
     * returns, so each tap in a loop sees only its own.
     */
    private static Intent tapMenu(ActivityHome home, String title) {
        tapRow(home.findViewById(R.id.menu), title);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void eachLevelGetsItsDashboardRoleFragmentAndMenu() throws Exception {
        ActivityHome admin = home("admin");
        // The assigned count is awaited first, and the assertions below assume the other counts
        // have been filled by then.
        waitFor(() -> text(admin, R.id.assigned).equals("3"));
        assertEquals("Asha Admin", text(admin, R.id.unm));
        assertEquals("admin", text(admin, R.id.uid));
        assertEquals("1", text(admin, R.id.processed));
        assertEquals("1", text(admin, R.id.done));
        assertEquals("1", text(admin, R.id.closed));
        assertTrue(admin.getSupportFragmentManager().findFragmentById(R.id.role) instanceof FragmentAdmin);
        assertEquals(List.of("Assigned Calls", "Processed Calls", "Work Done", "Closed Calls", "Part Pending", "Change Password", "Logout"), column(admin.findViewById(R.id.menu), R.id.title));
        // Each pair is a menu title and the callstat extra the test expects that row to send. Part
        // Pending expects 3 while Work Done expects 4, so the codes don't follow menu order.
        String[][] lists = {{"Assigned Calls", "1"}, {"Processed Calls", "2"}, {"Work Done", "4"}, {"Closed Calls", "5"}, {"Part Pending", "3"}};
        // Every list row must open ActivityCallList with its own title echoed, ulvl "-1" and
        // filtering on; only callstat differs between rows.
        for (String[] list : lists) {
            Intent intent = tapMenu(admin, list[0]);
            assertEquals(ActivityCallList.class.getName(), intent.getComponent().getClassName());
            assertEquals(list[0], intent.getStringExtra("title"));
            assertEquals(list[1], intent.getStringExtra("callstat"));
            assertEquals("-1", intent.getStringExtra("ulvl"));
            assertTrue(intent.getBooleanExtra("isFilterAvailable", false));
        }
        assertEquals(ActivityChangePassword.class.getName(), tapMenu(admin, "Change Password").getComponent().getClassName());

        // Each later home() call stores another user and opens a fresh activity, so one test can
        // cover several levels in turn.
        ActivityHome centre = home("9100000001");
        waitFor(() -> text(centre, R.id.assigned).equals("2"));
        assertTrue(centre.getSupportFragmentManager().findFragmentById(R.id.role) instanceof FragmentServiceCenter);

        ActivityHome technician = home("9200000001");
        waitFor(() -> text(technician, R.id.assigned).equals("1"));
        assertEquals("1", text(technician, R.id.closed));
        // For this level the l1 block stays visible while l2 is hidden; the store user below has
        // l1 hidden as well.
        assertEquals(View.VISIBLE, technician.findViewById(R.id.l1).getVisibility());
        assertEquals(View.GONE, technician.findViewById(R.id.l2).getVisibility());
        assertTrue(technician.getSupportFragmentManager().findFragmentById(R.id.role) instanceof FragmentTechnician);
        assertEquals(List.of("Assigned Calls", "Done Calls", "Change Password", "Logout"), column(technician.findViewById(R.id.menu), R.id.title));
        // The technician's Done Calls sends the same callstat 4 as the admin's Work Done, but with
        // filtering turned off.
        Intent done = tapMenu(technician, "Done Calls");
        assertEquals("4", done.getStringExtra("callstat"));
        assertFalse(done.getBooleanExtra("isFilterAvailable", true));

        ActivityHome store = home("store");
        assertEquals(View.GONE, store.findViewById(R.id.l1).getVisibility());
        assertTrue(store.getSupportFragmentManager().findFragmentById(R.id.role) instanceof FragmentStoreKeeper);
        assertEquals(List.of("Transfer", "Scan Product", "Change Password", "Logout"), column(store.findViewById(R.id.menu), R.id.title));
        assertEquals(ActivityTransfer.class.getName(), tapMenu(store, "Transfer").getComponent().getClassName());
        assertEquals(ActivityScanProduct.class.getName(), tapMenu(store, "Scan Product").getComponent().getClassName());
    }

    @Test
    public void swipeToRefreshFetchesTheCountsAgain() throws Exception {
        ActivityHome home = home("9100000001");
        waitFor(() -> text(home, R.id.assigned).equals("2"));
        // Moving the call with sl 1 to stat 2 on the backend should make a refetch show one
        // assigned call instead of two, with processed at 2.
        backend.find("calls", "sl", "1").put("stat", "2");
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection and called directly; this is the callback a swipe gesture triggers. If the
        // library renames that field, getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> text(home, R.id.assigned).equals("1"));
        assertEquals("2", text(home, R.id.processed));
    }

    @Test
    public void logoutConfirmsWithTheUsernameThenClearsTheUserAndOpensLogin() throws Exception {
        ActivityHome home = home("9100000001");
        // Tapping Logout starts no activity; it only opens a confirmation dialog whose text
        // carries the stored username.
        assertNull(tapMenu(home, "Logout"));
        assertTrue(findText(dialogView(), "Logout (9100000001)") != null);
        tapInDialog("Yes, Logout");
        // The login screen is started only after the dialog is confirmed.
        assertEquals(ActivityLogin.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        DBController db = new DBController(home);
        assertFalse(db.isPersonExists("1"));
        // nCopies(8, "") lines up with the eight getters listed in order, so a new stored field
        // needs both the count and the list updated.
        assertEquals(Collections.nCopies(8, ""), List.of(db.getPersonPass(), db.getPersonEmail(), db.getPersonName(),
                db.getPersonUsername(), db.getPersonMobile(), db.getPersonStat(), db.getPersonLvl(), db.getPersonDevId()));
        assertTrue(home.isFinishing());
    }

    /**
     * Each call overwrites all three fields before clicking update, so every case starts from the
     * values passed here and not from the previous attempt.
     */
    private static void type(ActivityChangePassword screen, String old, String newPass, String again) {
        ((EditText) screen.findViewById(R.id.oldpass)).setText(old);
        ((EditText) screen.findViewById(R.id.newpass)).setText(newPass);
        ((EditText) screen.findViewById(R.id.renewpass)).setText(again);
        screen.findViewById(R.id.updateBtn).performClick();
    }

    /**
     * Returns null when the field has no error, so callers that call toString() on it assume
     * validation flagged that field.
     */
    private static CharSequence error(ActivityChangePassword screen, int id) {
        return ((EditText) screen.findViewById(id)).getError();
    }

    @Test
    public void changePasswordChecksTheFieldsThenLogsOutAndTheNewPasswordWorks() throws Exception {
        storeUser("9200000001");
        ActivityChangePassword screen = open(ActivityChangePassword.class, new Intent());
        // Each rule puts its error on its own field: an empty old password, then a new one under
        // six characters ("short" has five), then a retyped value that doesn't match.
        type(screen, "", "secret99", "secret99");
        assertEquals("Enter your old password", error(screen, R.id.oldpass).toString());
        type(screen, "tech123", "short", "short");
        assertEquals("Minimum 6 Characters", error(screen, R.id.newpass).toString());
        type(screen, "tech123", "secret99", "secret98");
        assertEquals("Password Mismatched", error(screen, R.id.renewpass).toString());

        // Fields that pass the local checks lead to a confirmation dialog. Only the server can
        // reject the wrong old password, and that rejection appears in a dialog.
        type(screen, "wrong1", "secret99", "secret99");
        tapInDialog("Yes! Change Password");
        waitFor(() -> findText(dialogView(), "Old password is incorrect") != null);

        type(screen, "tech123", "secret99", "secret99");
        tapInDialog("Yes! Change Password");
        // On success the screen finishes, shows a toast and opens login. The locally stored user
        // is gone, so the next step must sign in again.
        waitFor(screen::isFinishing);
        assertEquals("Password Changed Successfully, please login again.", ShadowToast.getTextOfLatestToast());
        ActivityLogin login = next(screen, ActivityLogin.class);
        assertFalse(new DBController(screen).isPersonExists("1"));

        ((EditText) login.findViewById(R.id.username)).setText("9200000001");
        ((EditText) login.findViewById(R.id.password)).setText("tech123");
        // The old password must now be refused and the new one accepted, proving the change
        // reached the backend.
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> findText(dialogView(), "Invalid username or password") != null);
        ((EditText) login.findViewById(R.id.password)).setText("secret99");
        login.findViewById(R.id.loginBtn).performClick();
        waitFor(login::isFinishing);
        next(login, ActivityHome.class);
    }
}
