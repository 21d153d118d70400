/*
 * Covers the store user's product screens against the backend data. addProduct goes from an
 * ActivityTransfer add button to ActivityAddProduct, scans a code, waits for the model and adds
 * the product, which leaves a pending entry in tempProducts. transfer() opens a fresh transfer
 * screen once loading ends. The tests check the warranty-end date on the add screen, and the
 * listing, deleting and submitting of pending products. Submitting moves them into products with
 * the transfer date. The last test checks the scan screen's product and distributor details.
 */
package com.tordaria.enkor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.ui.scanproduct.ActivityScanProduct;
import com.tordaria.enkor.ui.transfer.ActivityAddProduct;
import com.tordaria.enkor.ui.transfer.ActivityTransfer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

public class TransferTest extends AppTestSupport {
    /**
     * Locale.US keeps English month abbreviations whatever the machine's default locale is, so
     * text matches the format the screens show.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MMM-yyyy", Locale.US);

    private static ActivityTransfer transfer() throws Exception {
        ActivityTransfer transfer = open(ActivityTransfer.class, new Intent());
        // A hidden progress bar means the pending list has loaded, so callers can read rows and
        // buttons.
        waitFor(() -> transfer.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return transfer;
    }

    /** Adds a product from the transfer screen's add button through the Add Product screen. */
    private static void addProduct(ActivityTransfer transfer, int button, String code) throws Exception {
        // button is whichever add button is showing; addNewBtn1 is the one visible while the list
        // is empty.
        transfer.findViewById(button).performClick();
        ActivityAddProduct add = next(transfer, ActivityAddProduct.class);
        CallCloseTest.scan(add, code);
        // A filled model field shows the product lookup returned before Add is clicked.
        waitFor(() -> !text(add, R.id.model).isEmpty());
        add.findViewById(R.id.addBtn).performClick();
        waitFor(add::isFinishing);
    }

    @Test
    public void addProductFillsTheProductAndComputesTheWarrantyEnd() throws Exception {
        storeUser("store");
        ActivityAddProduct add = open(ActivityAddProduct.class, new Intent());
        // Clicking Add before any product has loaded only shows a generic toast; an unknown code
        // then gives "Product not found".
        add.findViewById(R.id.addBtn).performClick();
        assertEquals("Something went wrong, please try again later", ShadowToast.getTextOfLatestToast());
        CallCloseTest.scan(add, "0000");
        waitFor(() -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));

        CallCloseTest.scan(add, "8901000000011");
        waitFor(() -> text(add, R.id.model).equals("LED 43 Smart"));
        assertEquals("Enkor", text(add, R.id.brand));
        assertEquals("Television", text(add, R.id.category));
        Spinner duration = add.findViewById(R.id.spinnerWarrantyDuration);
        // This product defaults to 12 months out of 25 spinner entries.
        assertEquals("12", duration.getSelectedItem().toString());
        assertEquals(25, duration.getCount());
        LocalDate from = LocalDate.now();
        // The end date is counted from today: with 12 months selected it reads today plus 12
        // months in DATE's format.
        assertEquals(from.plusMonths(12).format(DATE), text(add, R.id.warranty_end_date));
        assertEquals(View.VISIBLE, add.findViewById(R.id.warranty_end_date_layout).getVisibility());
        // Index 7 is the entry the test expects to mean 6 months, shown by the end date moving to
        // six months after today.
        duration.setSelection(7);
        // Idling lets the spinner's selection callback recompute the end date before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from.plusMonths(6).format(DATE), text(add, R.id.warranty_end_date));

        ((EditText) add.findViewById(R.id.warranty_date)).setText("01-Jan-2026");
        add.findViewById(R.id.addBtn).performClick();
        waitFor(add::isFinishing);
        // The pending entry records the user, the typed warranty date unchanged, the month count
        // as a string and the end date counted from today, not from wdt.
        JSONObject pending = backend.find("tempProducts", "brcd", "8901000000011");
        assertEquals("store", pending.getString("unm"));
        assertEquals("01-Jan-2026", pending.getString("wdt"));
        assertEquals("6", pending.getString("no_month"));
        assertEquals(from.plusMonths(6).format(DATE), pending.getString("twarranty"));
    }

    @Test
    public void transferListsDeletesAndSubmitsThePendingProducts() throws Exception {
        storeUser("store");
        ActivityHome home = open(ActivityHome.class, new Intent());
        tapRow(home.findViewById(R.id.menu), "Transfer");
        // The first transfer screen is reached through the home menu; with nothing pending, only
        // addNewBtn1 is offered.
        ActivityTransfer first = next(home, ActivityTransfer.class);
        waitFor(() -> first.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, first.findViewById(R.id.addNewBtn1).getVisibility());
        addProduct(first, R.id.addNewBtn1, "8901000000035");

        // The list is read from a freshly opened screen so it reflects what the backend now holds.
        ActivityTransfer transfer = transfer();
        RecyclerView products = transfer.findViewById(R.id.recyclerProject);
        assertEquals(List.of("Enkor Washing Machine (TopLoad 7kg)"), column(products, R.id.title));
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.addNewBtn2).getVisibility());
        rows(products).get(0).findViewById(R.id.delBtn).performClick();
        // The dialog button text has two spaces and must match exactly.
        tapInDialog("Yes  Delete");
        waitFor(() -> products.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.addNewBtn1).getVisibility());
        // The two add buttons swap with the list state: addNewBtn1 while it is empty, addNewBtn2
        // while products are listed.
        assertEquals(View.GONE, transfer.findViewById(R.id.addNewBtn2).getVisibility());

        addProduct(transfer, R.id.addNewBtn1, "8901000000035");
        ActivityTransfer submit = transfer();
        ((EditText) submit.findViewById(R.id.date)).setText("");
        // With the date cleared, submit only shows a toast, and no confirmation dialog opens.
        submit.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please select a date", ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.date)).setText("15-Dec-2026");
        submit.findViewById(R.id.submitBtn).performClick();
        tapInDialog("Yes Transfer");
        waitFor(() -> findText(dialogView(), "Transfer has been submitted successfully") != null);
        tapInDialog("Ok");
        // Acknowledging the success dialog finishes the screen.
        assertEquals(true, submit.isFinishing());
        JSONObject product = backend.find("products", "brcd", "8901000000035");
        assertEquals("15-Dec-2026", product.getString("trnsfr_dt"));
        // The submitted product carries the transfer date and keeps the end date computed when it
        // was added. A transfer screen opened afterwards lists nothing.
        assertEquals(LocalDate.now().plusMonths(6).format(DATE), product.getString("twarranty"));
        assertEquals(0, rows(transfer().findViewById(R.id.recyclerProject)).size());
    }

    @Test
    public void scanProductShowsTheProductAndItsDistributor() throws Exception {
        storeUser("store");
        ActivityScanProduct screen = open(ActivityScanProduct.class, new Intent());
        // With no code entered, submit is refused by a toast before any lookup.
        screen.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please enter a product code", ShadowToast.getTextOfLatestToast());

        CallCloseTest.scan(screen, "8901000000011");
        waitFor(() -> screen.findViewById(R.id.detailsLayout).getVisibility() == View.VISIBLE);
        assertEquals("B-1001", text(screen, R.id.bilno));
        assertEquals("12 Months", text(screen, R.id.warranty_val));
        assertEquals("Enkor Electronics", text(screen, R.id.manufacture));
        // These values are fixed backend fields, unlike the add screen's end date counted from
        // today.
        assertEquals("31-Dec-2030", text(screen, R.id.warranty_to));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.distributorLayout).getVisibility());
        assertEquals("City Distributors", text(screen, R.id.dist));

        ((EditText) screen.findViewById(R.id.scanVal)).setText("8901000000028");
        screen.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> text(screen, R.id.model).equals("Frost Free 260"));
        assertEquals(View.GONE, screen.findViewById(R.id.distributorLayout).getVisibility());

        ((EditText) screen.findViewById(R.id.scanVal)).setText("0000");
        screen.findViewById(R.id.submitBtn).performClick();
        waitFor(() -> "Product not found".equals(ShadowToast.getTextOfLatestToast()));
        // An unknown code hides the details the previous lookup had shown.
        assertEquals(View.GONE, screen.findViewById(R.id.detailsLayout).getVisibility());
    }
}
