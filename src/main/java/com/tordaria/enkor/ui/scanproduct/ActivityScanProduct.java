/*
 * Looks up a product by its code and shows what the server returns about it. The code comes either
 * from typing into the field and pressing submit, or from the camera scanner, which is started for
 * a result only after Dexter reports the camera permission granted; onActivityResult then fills
 * the field and starts the same lookup. fetchProductData posts the code with Volley, shows a
 * progress overlay until one of its listeners runs, and fills the detail views from the JSON
 * reply. The details card and the distributor section are hidden at the start of every lookup and
 * on every failure, and are shown again only for a successful reply.
 */
package com.tordaria.enkor.ui.scanproduct;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.scanner.ActivityScanner;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityScanProduct extends AppCompatActivity implements View.OnClickListener {

    ImageButton backBtn;
    EditText scanVal;
    LinearLayout scanBtn;
    LinearLayout distributorLayout;
    CardView detailsLayout;
    TextView bilno,model,brand,category,warranty_val,ord_date,manufacture,dist_bill,transfer,warranty_from,warranty_to,dist;
    DBController controller = new DBController(this);
    /**
     * Request code passed to startActivityForResult when the scanner is opened and checked again
     * in onActivityResult, so replies from any other started activity are ignored.
     */
    public static int TAG_SCANNER = 1010;
    /**
     * Spinning overlay built once in initElements and reused for every lookup; it is shown before
     * each request and stays on screen until the response or error listener dismisses it.
     */
    private KProgressHUD hud;
    LinearLayout submitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_product);
        // Views must be looked up before onClickElements attaches listeners to them, otherwise the
        // setOnClickListener calls would run on null fields.
        initElements();
        onClickElements();
    }


    /**
     * Initialize Elements
     */
    private void initElements() {
        // The overlay dims the screen behind it to half, and because it is not cancellable the
        // back key does not close it while a request is pending.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(.5f);

        backBtn = findViewById(R.id.backBtn);
        scanVal = findViewById(R.id.scanVal);
        scanBtn = findViewById(R.id.scanBtn);

        detailsLayout = findViewById(R.id.detailsLayout);
        bilno = findViewById(R.id.bilno);
        model = findViewById(R.id.model);
        brand = findViewById(R.id.brand);
        category = findViewById(R.id.category);
        warranty_val = findViewById(R.id.warranty_val);
        ord_date = findViewById(R.id.ord_date);
        manufacture = findViewById(R.id.manufacture);
        dist_bill = findViewById(R.id.dist_bill);
        transfer = findViewById(R.id.transfer);
        warranty_from = findViewById(R.id.warranty_from);
        warranty_to = findViewById(R.id.warranty_to);
        dist = findViewById(R.id.dist);
        distributorLayout = findViewById(R.id.distributorLayout);

        submitBtn = findViewById(R.id.submitBtn);

    }



    private void onClickElements() {
        backBtn.setOnClickListener(this);
        scanBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPump routes this activity's view inflation through
        // ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity with a stored field, and the checks
        // are separate ifs, so adding a button means adding a comparison here and a listener in
        // onClickElements.
        if (v == backBtn) {
            onBackPressed();
        }
        if (v == scanBtn) {
            // Dexter asks for the camera permission when it is not yet held and answers through
            // the listener; the scanner is launched only from the granted callback.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Intent i = new Intent(ActivityScanProduct.this, ActivityScanner.class);
                            // The scanner is started for a result, and its reply comes back
                            // through onActivityResult tagged with TAG_SCANNER.
                            startActivityForResult(i, TAG_SCANNER);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(ActivityScanProduct.this, "Please allow storage permissions", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing the request without showing an explanation lets the
                            // system permission prompt appear again straight away.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }

        if (v == submitBtn) {

            // Surrounding spaces are trimmed, so a field holding only spaces counts as empty and
            // is rejected below.
            String barcode_val = scanVal.getText().toString().trim();

            if (barcode_val.equals("")) {
                Toast.makeText(ActivityScanProduct.this, "Please enter a product code", Toast.LENGTH_SHORT).show();
                return;
            }else {
                fetchProductData(barcode_val);
            }


        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the scanner request that carries an Intent is handled; a
        // cancelled scan or a reply to any other request leaves the screen unchanged.
        if (requestCode == TAG_SCANNER && resultCode == RESULT_OK && data != null) {
            String barcode_val = data.getStringExtra("result");
            // A non-empty code is copied into the field, so a later submit uses the same value,
            // and is looked up at once; an empty one only shows a message.
            if (!barcode_val.equals("")) {
                scanVal.setText(barcode_val);
                fetchProductData(barcode_val);
            }else {
                Toast.makeText(ActivityScanProduct.this, "Something Wrong! Please Try Again",Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * @param val product code to look up
     */
    private void fetchProductData(final String val) {
        hud.show();

        // Both result sections are hidden before the request is sent, so details from an earlier
        // lookup never stay visible while a new one is pending or after it fails.
        detailsLayout.setVisibility(View.GONE);
        distributorLayout.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                UrlConstants.URL_GET_SCAN_PRODUCT_DETAILS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        // The overlay is dismissed before parsing, so it closes even when the
                        // reply turns out not to be valid JSON.
                        hud.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Success is signalled by a false error flag; getBoolean throws when
                            // the key is missing or not a boolean, which sends control to the
                            // JSONException branch below.
                            if (!obj.getBoolean("error")) {

                                // Each getString throws JSONException when its key is absent, so a
                                // reply lacking any one of these keys shows no details at all and
                                // ends in the catch block instead.
                                String bill_no = obj.getString("blno");
                                String product_model = obj.getString("modelnm");
                                String brand_sl = obj.getString("brndsl");
                                String brand_nm = obj.getString("brndnm");
                                String cat_sl = obj.getString("catsl");
                                String cat_nm = obj.getString("catnm");
                                String no_month = obj.getString("no_month");
                                String stck = obj.getString("stck");
                                String order_dt = obj.getString("order_dt");
                                String mnftr = obj.getString("mnftr");
                                String mnftr_nm = obj.getString("mnftrnm");
                                String dist_blno = obj.getString("dist_blno");
                                String transfer_dt = obj.getString("trnsfr_dt");
                                String fwarranty = obj.getString("fwarranty");
                                String twarranty = obj.getString("twarranty");
                                String dist_sl = obj.getString("dstrbtr");
                                String dist_nm = obj.getString("dstbnm");

                                // The looked-up code is written back into the field so it matches
                                // the details being shown.
                                scanVal.setText(val);
                                bilno.setText(bill_no);
                                model.setText(product_model);
                                brand.setText(brand_nm);
                                category.setText(cat_nm);
                                // The month count is shown with a suffix, so a reply with no_month
                                // "12" displays "12 Months".
                                warranty_val.setText(no_month +" Months");
                                ord_date.setText(order_dt);
                                manufacture.setText(mnftr_nm);

                                dist_bill.setText(dist_blno);
                                transfer.setText(transfer_dt);

                                warranty_from.setText(fwarranty);
                                warranty_to.setText(twarranty);
                                dist.setText(dist_nm);

                                // The distributor section is shown only when the reply carries a
                                // non-empty distributor bill number; otherwise it stays hidden
                                // from the reset at the start of the lookup.
                                if (!dist_blno.equals("")) {
                                    distributorLayout.setVisibility(View.VISIBLE);
                                }

                                detailsLayout.setVisibility(View.VISIBLE);

                            } else {
                                // A reply flagged as an error shows the server's message text and
                                // keeps both sections hidden.
                                Toast.makeText(ActivityScanProduct.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                                distributorLayout.setVisibility(View.GONE);
                                detailsLayout.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityScanProduct.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            distributorLayout.setVisibility(View.GONE);
                            detailsLayout.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        // Network and HTTP failures end here; the error's own message is shown as
                        // it is and both result sections are hidden again.
                        Toast.makeText(ActivityScanProduct.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                        distributorLayout.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.GONE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                // Volley sends these pairs as a form-encoded POST body, and the code travels under
                // the key brcd.
                params.put("brcd", val);

                return params;
            }


        };

        //adding the string request to request queue
        RequestHandler.getInstance(ActivityScanProduct.this).addToRequestQueue(stringRequest);
    }

}
