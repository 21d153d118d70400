/*
 * Tests the call close screen. closeScreen logs in as a level 6 user, opens the assigned calls
 * list, waits for it to load and reaches ActivityCallClose through a call's details dialog. scan
 * replaces the camera: it opens ActivityScanner from the recorded intent, calls its callback with
 * a code and feeds the result back. The tests check the fields filled from the call and the
 * product, the spare parts flow with its stock changes, and the checks made before a close.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.tordaria.enkor.ui.call.ActivityCallClose;
import com.tordaria.enkor.ui.call.ActivityCallList;
import com.tordaria.enkor.ui.scanner.ActivityScanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class CallCloseTest extends AppTestSupport {

    /** Opens the close screen from the Close button of call CL-1001's details. */
    private ActivityCallClose closeScreen() throws Exception {
        // The stored user and the unm extra are the same username, and ulvl 6 is the level for
        // which the home screen shows FragmentServiceCenter.
        storeUser("9100000001");
        Intent intent = new Intent().putExtra("unm", "9100000001").putExtra("ulvl", "6")
                .putExtra("title", "Assigned Calls").putExtra("isFilterAvailable", true).putExtra("callstat", "1");
        ActivityCallList list = open(ActivityCallList.class, intent);
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        tapRow(list.findViewById(R.id.recyclerProject), "Call ID: CL-1001");
        // The details dialog is the latest one shown; its close button starts the close screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.callCloseBtn).performClick();
        ActivityCallClose screen = next(list, ActivityCallClose.class);
        // The screen counts as loaded only when its content shows and its progress bar has gone.
        waitFor(() -> screen.findViewById(R.id.content).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return screen;
    }

    /** Taps the scan button, lets the scanner decode the code and hands its result back. */
    static void scan(Activity screen, String code) {
        // CAMERA is granted before the tap, so the screen finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.scanBtn).performClick();
        // The scan button must start an activity for a result, and the assertion checks that it is
        // ActivityScanner.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ActivityScanner.class.getName(), request.intent.getComponent().getClassName());
        ActivityScanner scanner = open(ActivityScanner.class, request.intent);
        // Calls the scanner's callback directly with a ZXing result that carries the code and has
        // no raw bytes or points, so no camera is used.
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.EAN_13), null));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Delivers the scanner's result code and intent to the close screen as onActivityResult
        // would receive them.
        shadowOf(screen).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void showsTheCallAndTheScannedProductsWarranty() throws Exception {
        ActivityCallClose screen = closeScreen();
        assertEquals("CL-1001", text(screen, R.id.title));
        assertEquals("John Mathew", text(screen, R.id.name));
        assertEquals("12 Lake Road", text(screen, R.id.address));
        assertEquals("9300000011", text(screen, R.id.cont2));
        assertEquals("Television", text(screen, R.id.category));

        // An unknown code only raises the not-found toast. A known one fills the expiry date,
        // selects the second warranty entry, shows the code and locks the date field.
        scan(screen, "0000");
        waitFor(() -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));
        scan(screen, "8901000000011");
        waitFor(() -> text(screen, R.id.date).equals("31-Dec-2030"));
        assertEquals(1, ((Spinner) screen.findViewById(R.id.spinnerWarranty)).getSelectedItemPosition());
        assertEquals("8901000000011", text(screen, R.id.scanVal));
        assertFalse(screen.findViewById(R.id.date).isEnabled());
    }

    @Test
    public void addsAndDeletesSparePartsWithAStockCheck() throws Exception {
        ActivityCallClose screen = closeScreen();
        RecyclerView parts = screen.findViewById(R.id.recyclerProject);
        screen.findViewById(R.id.addNewBtn1).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        select(add, R.id.spinnerBrand, 1);
        select(add, R.id.spinnerCategory, 1);
        Spinner part = add.findViewById(R.id.spinnerPart);
        // Once brand and category are picked, the part spinner holds three entries, the last being
        // Remote.
        assertEquals(3, part.getCount());
        assertEquals("Remote", part.getItemAtPosition(2).toString());
        select(add, R.id.spinnerPart, 1);
        // Picking a part loads its stock, 5 here.
        waitFor(() -> ((EditText) add.findViewById(R.id.stock)).getText().toString().equals("5"));
        EditText qty = add.findViewById(R.id.qty);
        // 0 and 6, the latter above the stock of 5, are both refused with a toast that is checked
        // right after the tap, with no wait.
        for (String refused : new String[]{"0", "6"}) {
            qty.setText(refused);
            add.findViewById(R.id.addBtn).performClick();
            assertEquals("Invalid Quantity", ShadowToast.getTextOfLatestToast());
        }
        qty.setText("2");
        add.findViewById(R.id.addBtn).performClick();
        waitFor(() -> column(parts, R.id.title).equals(List.of("Enkor Power Board (1)")));
        assertEquals("Quantity: 2", column(parts, R.id.date).get(0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addNewBtn2).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addNewBtn1).getVisibility());
        // Adding quantity 2 takes the part's backend stock from 5 to 3; deleting the row below
        // restores it to 5.
        assertEquals("3", backend.find("parts", "sl", "1").getString("stock"));

        rows(parts).get(0).findViewById(R.id.delBtn).performClick();
        // The confirm button's text has two spaces between its words.
        tapInDialog("Yes  Delete");
        waitFor(() -> parts.getAdapter().getItemCount() == 0);
        assertEquals(View.GONE, screen.findViewById(R.id.addNewBtn2).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.addNewBtn1).getVisibility());
        assertEquals("5", backend.find("parts", "sl", "1").getString("stock"));
    }

    @Test
    public void closeNeedsAWarrantyAndDateThenClosesTheCall() throws Exception {
        ActivityCallClose screen = closeScreen();
        // The close checks run in order: first a missing warranty type, then a missing expiry
        // date. Each tap is confirmed with YES before its toast shows.
        screen.findViewById(R.id.callCloseBtn).performClick();
        tapInDialog("YES");
        assertEquals("Select warranty type", ShadowToast.getTextOfLatestToast());
        ((Spinner) screen.findViewById(R.id.spinnerWarranty)).setSelection(2);
        screen.findViewById(R.id.callCloseBtn).performClick();
        tapInDialog("YES");
        assertEquals("Enter expiry date", ShadowToast.getTextOfLatestToast());

        scan(screen, "8901000000011");
        waitFor(() -> text(screen, R.id.date).equals("31-Dec-2030"));
        ((EditText) screen.findViewById(R.id.remark)).setText("Replaced board");
        screen.findViewById(R.id.callCloseBtn).performClick();
        tapInDialog("YES");
        // The screen finishing marks the server's reply to the close.
        waitFor(screen::isFinishing);
        assertEquals("Call Closed Successfully", ShadowToast.getTextOfLatestToast());
        JSONObject call = backend.find("calls", "sl", "1");
        assertEquals("5", call.getString("stat"));
        assertEquals("Inwarranty", call.getString("wtyp"));
        // The close date is today's, in dd-MMM-yyyy with English month abbreviations.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US)), call.getString("closedate"));

        // Callstat 5 matches the stat stored by the close, so the closed calls list now shows this
        // call before the one closed earlier.
        Intent closed = new Intent().putExtra("unm", "9100000001").putExtra("ulvl", "6")
                .putExtra("title", "Closed Calls").putExtra("isFilterAvailable", true).putExtra("callstat", "5");
        ActivityCallList list = open(ActivityCallList.class, closed);
        waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(List.of("Call ID: CL-1001", "Call ID: CL-1006"), column(list.findViewById(R.id.recyclerProject), R.id.callid));
    }
}
