/*
 * Drives the call screens the way a user reaches them. list stores the user, lets the splash
 * screen load and finish, taps a menu entry on the home screen and waits for the call list. The
 * tests cover lists by status and their reload, the filter dialog and the choices it keeps, and
 * the panels of the details dialog. They also cover assigning a technician and marking work done,
 * asserting on both the views and the backend records.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaria.enkor.ui.ActivitySplash;
import com.tordaria.enkor.ui.call.ActivityCallList;
import com.tordaria.enkor.ui.home.ActivityHome;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

public class CallsTest extends AppTestSupport {

    /** Splash (which loads the pick lists), Home, then the list of that menu entry. */
    private ActivityCallList list(String username, String entry) throws Exception {
        // Stored first, since the home screen builds its menu from the stored level.
        storeUser(username);
        ActivitySplash splash = open(ActivitySplash.class, new Intent());
        // Runs main-looper tasks due within the next two seconds of looper time, then waits until
        // the splash screen is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(splash::isFinishing);
        ActivityHome home = next(splash, ActivityHome.class);
        // The entry is found by its title text among the home menu rows.
        tapRow(home.findViewById(R.id.menu), entry);
        ActivityCallList list = next(home, ActivityCallList.class);
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return list;
    }

    private static RecyclerView recycler(ActivityCallList list) {
        return list.findViewById(R.id.recyclerProject);
    }

    private static List<String> ids(ActivityCallList list) {
        return column(recycler(list), R.id.callid);
    }

    /**
     * The progress view is fetched before the action, and the wait assumes the action shows it at
     * once; if it stayed hidden, waitFor would return before the reply arrived.
     */
    private static void reloadAfter(ActivityCallList list, Runnable action) throws Exception {
        View progress = list.findViewById(R.id.progressBar);
        action.run();
        waitFor(() -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void listsShowTheCallsOfTheirStatusAndReload() throws Exception {
        ActivityCallList list = list("admin", "Assigned Calls");
        assertEquals("Assigned Calls", ((TextView) list.findViewById(R.id.title)).getText().toString());
        assertEquals(List.of("Call ID: CL-1001", "Call ID: CL-1002"), ids(list));
        TextView status = rows(recycler(list)).get(0).findViewById(R.id.status);
        assertEquals("Assigned", status.getText().toString());
        // The status text takes the colour R.color.assigned.
        assertEquals(list.getColor(R.color.assigned), status.getCurrentTextColor());

        ActivityCallList processed = list("9100000002", "Processed Calls");
        assertEquals(View.VISIBLE, processed.findViewById(R.id.noData).getVisibility());
        // The test edits the record returned by find, giving it stat 2 and a tech_id, and expects
        // the reload to see the change.
        backend.find("calls", "sl", "2").put("stat", "2").put("tech_id", "9200000003");
        reloadAfter(processed, () -> processed.findViewById(R.id.reloadBtn).performClick());
        assertEquals(List.of("Call ID: CL-1002"), ids(processed));
        assertEquals(View.GONE, processed.findViewById(R.id.noData).getVisibility());

        // Once the user's record carries a different username, the reload is expected to list
        // nothing.
        backend.find("users", "username", "9100000002").put("username", "removed");
        reloadAfter(processed, () -> processed.findViewById(R.id.reloadBtn).performClick());
        assertEquals(View.VISIBLE, processed.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void filterNarrowsByCategoryCentreAndDateAndKeepsTheChoices() throws Exception {
        ActivityCallList list = list("admin", "Assigned Calls");
        list.findViewById(R.id.filterBtn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        // This user's filter shows the service centre choice, and its customer spinner holds four
        // entries.
        assertEquals(View.VISIBLE, filter.findViewById(R.id.serviceCenterLayout).getVisibility());
        assertEquals(4, ((Spinner) filter.findViewById(R.id.spinnerCustomer)).getCount());
        select(filter, R.id.spinnerCategory, 2);
        reloadAfter(list, () -> findText(filter.getWindow().getDecorView(), "Filter").performClick());
        assertEquals(List.of("Call ID: CL-1002"), ids(list));

        list.findViewById(R.id.filterBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // A reopened filter dialog keeps the earlier category choice, here position 2.
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerCategory)).getSelectedItemPosition());
        select(again, R.id.spinnerCategory, 0);
        select(again, R.id.spinnerServiceCenter, 1);
        again.findViewById(R.id.fdt).performClick();
        Calendar twoYearsAgo = Calendar.getInstance();
        twoYearsAgo.add(Calendar.YEAR, -2);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as updateDate expects, so the picker lands on the same day
        // two years back.
        picker.updateDate(twoYearsAgo.get(Calendar.YEAR), twoYearsAgo.get(Calendar.MONTH), twoYearsAgo.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the date button runs before Filter is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        reloadAfter(list, () -> findText(again.getWindow().getDecorView(), "Filter").performClick());
        // With the category cleared, the first centre picked and a from-date two years back, these
        // two calls remain.
        assertEquals(List.of("Call ID: CL-1001", "Call ID: CL-1007"), ids(list));

        ActivityCallList centre = list("9100000001", "Assigned Calls");
        centre.findViewById(R.id.filterBtn).performClick();
        // The second user's filter hides the service centre choice.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.serviceCenterLayout).getVisibility());
    }

    @Test
    public void detailsShowThePanelsAndActionsTheCallAllows() throws Exception {
        ActivityCallList pending = list("9100000001", "Part Pending");
        tapRow(recycler(pending), "Call ID: CL-1004");
        Dialog details = ShadowDialog.getLatestDialog();
        // A part-pending call shows the pending panel with its part and technician, offers close
        // but not assign, and hides the close date.
        assertEquals(View.VISIBLE, details.findViewById(R.id.pendingLayout).getVisibility());
        assertEquals("Drum Belt", ((TextView) details.findViewById(R.id.ppart)).getText().toString());
        assertEquals("Ravi Kumar", ((TextView) details.findViewById(R.id.technm)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.callCloseBtn).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.assignBtn).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.close_date_layout).getVisibility());

        ActivityCallList closed = list("9100000001", "Closed Calls");
        tapRow(recycler(closed), "Call ID: CL-1006");
        Dialog closedDetails = ShadowDialog.getLatestDialog();
        // A closed call shows the close date stored on the backend record and offers neither the
        // close button nor the pending panel.
        assertEquals(View.VISIBLE, closedDetails.findViewById(R.id.close_date_layout).getVisibility());
        assertEquals(backend.find("calls", "sl", "6").getString("closedate"), ((TextView) closedDetails.findViewById(R.id.close_date)).getText().toString());
        assertEquals(View.GONE, closedDetails.findViewById(R.id.callCloseBtn).getVisibility());
        assertEquals(View.GONE, closedDetails.findViewById(R.id.pendingLayout).getVisibility());
    }

    @Test
    public void assigningATechnicianMovesTheCallToProcessed() throws Exception {
        ActivityCallList list = list("9100000001", "Assigned Calls");
        tapRow(recycler(list), "Call ID: CL-1001");
        ShadowDialog.getLatestDialog().findViewById(R.id.assignBtn).performClick();
        Dialog assign = ShadowDialog.getLatestDialog();
        View submit = assign.findViewById(R.id.submitBtn);
        // Submit checks the fields in order: date, remark, then technician. Each refusal is a
        // toast shown at once, and the fields are filled in that order so each tap reaches the
        // next check.
        submit.performClick();
        assertEquals("Please select a date", ShadowToast.getTextOfLatestToast());
        ((EditText) assign.findViewById(R.id.date)).setText("17-Dec-2026");
        submit.performClick();
        assertEquals("Please enter a remark", ShadowToast.getTextOfLatestToast());
        ((EditText) assign.findViewById(R.id.remark)).setText("Visit in the morning");
        submit.performClick();
        assertEquals("Please select a technician", ShadowToast.getTextOfLatestToast());
        Spinner technicians = assign.findViewById(R.id.spinnerTechnician);
        // Three entries, each technician shown as name and username in brackets; position 2 is
        // picked.
        assertEquals(3, technicians.getCount());
        assertEquals("Ravi Kumar (9200000001)", technicians.getItemAtPosition(1).toString());
        assertEquals("Vikram Rao (9200000002)", technicians.getItemAtPosition(2).toString());
        select(assign, R.id.spinnerTechnician, 2);
        submit.performClick();
        // Waits until the reload has emptied the list; the backend then holds stat 2 and the
        // picked technician's username.
        waitFor(() -> ids(list).isEmpty());
        assertEquals(View.VISIBLE, list.findViewById(R.id.noData).getVisibility());
        assertEquals("Submitted Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject call = backend.find("calls", "sl", "1");
        assertEquals("2", call.getString("stat"));
        assertEquals("9200000002", call.getString("tech_id"));

        ActivityCallList processed = list("9100000001", "Processed Calls");
        // The same user's processed list now holds the newly assigned call next to the one
        // processed before.
        assertEquals(List.of("Call ID: CL-1001", "Call ID: CL-1003"), ids(processed));
    }

    @Test
    public void workDoneChecksTheWarrantyAndRemovesTheCall() throws Exception {
        ActivityCallList list = list("9200000001", "Assigned Calls");
        // The technician's list holds a processed call and a pending one.
        assertEquals(List.of("Call ID: CL-1003", "Call ID: CL-1004"), ids(list));
        assertEquals(List.of("Processed", "Pending"), column(recycler(list), R.id.status));
        tapRow(recycler(list), "Call ID: CL-1004");
        ShadowDialog.getLatestDialog().findViewById(R.id.doneBtn).performClick();
        Dialog done = ShadowDialog.getLatestDialog();
        EditText barcode = done.findViewById(R.id.scanVal);
        View check = done.findViewById(R.id.checkBtn);
        // Check refuses an empty barcode at once. An unknown code gives the not-found toast and
        // keeps the warranty panel hidden, and a known one shows its warranty type and date.
        check.performClick();
        assertEquals("Enter barcode", ShadowToast.getTextOfLatestToast());
        barcode.setText("0000");
        check.performClick();
        waitFor(() -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, done.findViewById(R.id.warrantyLayout).getVisibility());
        barcode.setText("8901000000028");
        check.performClick();
        waitFor(() -> done.findViewById(R.id.warrantyLayout).getVisibility() == View.VISIBLE);
        assertEquals("Outwarranty", ((TextView) done.findViewById(R.id.stat)).getText().toString());
        assertEquals("31-Mar-2022", ((TextView) done.findViewById(R.id.date)).getText().toString());

        // Submit needs a remark; with one filled in, the call leaves the list.
        done.findViewById(R.id.submitBtn).performClick();
        assertEquals("Enter remark", ShadowToast.getTextOfLatestToast());
        ((EditText) done.findViewById(R.id.remark)).setText("Replaced drum belt");
        done.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> ids(list).equals(List.of("Call ID: CL-1003")));
        // The backend record then holds stat 4, the checked barcode and its warranty type.
        JSONObject call = backend.find("calls", "sl", "4");
        assertEquals("4", call.getString("stat"));
        assertEquals("8901000000028", call.getString("brcd"));
        assertEquals("Outwarranty", call.getString("wtyp"));
    }
}
