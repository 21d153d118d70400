/*
 * Collects a scanned product together with its order date, warranty start date and warranty
 * length, and sends them to the server as a new entry. A scan opens the camera scanner after
 * Dexter grants the camera permission; its result is posted to a barcode lookup that fills brand,
 * category and model, rebuilds the warranty-duration spinner around the product's default month
 * count and computes a warranty end date. The month count lives in the no_month field, which the
 * lookup, the spinner listener, the warranty date picker and the add request all read or write,
 * and getWarrantyDate turns it plus the warranty start date into the end date. Pressing add checks
 * the required fields, posts every value and closes the screen on success.
 */
package com.tordaria.enkor.ui.transfer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.HelperFunctions;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAddProduct extends AppCompatActivity implements View.OnClickListener {


    ImageButton backBtn;
    TextView addBtn;
    EditText brand,category,model,order_date,warranty_date,scanVal,warranty_end_date;
    LinearLayout scanBtn,warranty_end_date_layout;
    DBController controller = new DBController(this);
    /**
     * Request code used when starting the scanner and matched in onActivityResult to pick out its
     * reply.
     */
    public static int TAG_SCANNER = 1010;
    private KProgressHUD hud;
    private final String TAG = ActivityAddProduct.class.getSimpleName();
    /**
     * Date parts reset to today on every date-field click and passed to the picker as its starting
     * date, so the picker opens at today rather than at the date already in the field.
     */
    private int mYear, mMonth, mDay;
    /**
     * Warranty length in months, kept as text; empty until a lookup returns one or a numbered
     * spinner entry is chosen, and sent as it stands with the add request.
     */
    String no_month = "";
    Spinner spinnerWarrantyDuration;
    /**
     * Backing list of the duration spinner; index 0 is always the "Select" placeholder with an
     * empty value, both here and after each rebuild.
     */
    ArrayList<SpinnerData> durationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        initElements();
        onClickElements();
    }


    /**
     * Initialize Elements
     */
    private void initElements() {
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(.5f);

        backBtn = findViewById(R.id.backBtn);

        brand = findViewById(R.id.brand);
        category = findViewById(R.id.category);
        model = findViewById(R.id.model);

        order_date = findViewById(R.id.order_date);
        // Both date fields start at today in the dd-MMM-yyyy form that getWarrantyDate parses
        // back, so an end date can be computed before the user picks any date.
        order_date.setText(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));

        warranty_date = findViewById(R.id.warranty_date);
        warranty_date.setText(new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));

        scanVal = findViewById(R.id.scanVal);
        scanBtn = findViewById(R.id.scanBtn);
        addBtn = findViewById(R.id.addBtn);

        warranty_end_date_layout = findViewById(R.id.warranty_end_date_layout);
        warranty_end_date = findViewById(R.id.warranty_end_date);
        spinnerWarrantyDuration = findViewById(R.id.spinnerWarrantyDuration);

        // Before a lookup the spinner holds only the placeholder, so no month count can be chosen
        // yet.
        durationList.add( new SpinnerData("","Select"));
        ArrayAdapter<SpinnerData> durationAdapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item, durationList);
        durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWarrantyDuration.setAdapter(durationAdapter);
        spinnerWarrantyDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SpinnerData item = (SpinnerData) adapterView.getSelectedItem();
                // The placeholder's empty value is skipped, so choosing it keeps the previous
                // month count and end date; any other entry's value becomes no_month and the end
                // date is recomputed from it.
                if (!item.getSl().equals("")) {
                    no_month = item.getSl();
                    getWarrantyDate(Integer.parseInt(item.getSl()));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }



    private void onClickElements() {
        backBtn.setOnClickListener(this);
        order_date.setOnClickListener(this);
        warranty_date.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        scanBtn.setOnClickListener(this);
    }

    /**
     * Adds the given months to the warranty start date and shows the result, or hides the end-date
     * row when the start field is empty. The parameter shadows the no_month field, so only the
     * argument counts here. If the start text fails to parse, the calendar keeps the current
     * moment and the months are added to that instead.
     */
    @SuppressLint("SimpleDateFormat")
    public void getWarrantyDate(int no_month) {
        String date = warranty_date.getText().toString().trim();
        if (!date.equals("")) {

            // The pattern matches the one used to prefill the start field, and both use
            // default-locale month names, so the prefilled text parses back.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
            Calendar cal = Calendar.getInstance();

            try {
                cal.setTime(sdf.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Calendar.add moves the month and clamps the day when the target month is shorter, so
            // a start on the 31st plus one month lands on that month's last day, and 12 months
            // moves the date one year ahead.
            cal.add(Calendar.MONTH,no_month);

            Date newDate = new Date(cal.getTimeInMillis());
            String fwarranty = new SimpleDateFormat("dd-MMM-yyyy").format(newDate);

            warranty_end_date.setText(fwarranty);
            warranty_end_date_layout.setVisibility(View.VISIBLE);
        }else {
            warranty_end_date_layout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    /**
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            onBackPressed();
        }

        // The chosen date is formatted by HelperFunctions.formatDate, which receives the picker's
        // zero-based month, and replaces the order-date text; the order date does not affect the
        // end date.
        if (v == order_date) {
            // Get Current Date
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);


            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            String date = HelperFunctions.formatDate(year,monthOfYear,dayOfMonth);
                            order_date.setText(date);
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }

        if (v == warranty_date) {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);


            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {

                            // Changing the start date recomputes the end date from the current
                            // month count; with no count yet, only a prompt to scan is shown and
                            // the end date is left as it was.
                            String date = HelperFunctions.formatDate(year,monthOfYear,dayOfMonth);
                            warranty_date.setText(date);

                            if (!no_month.equals("")) {
                                getWarrantyDate(Integer.parseInt(no_month));
                            } else {
                                Toast.makeText(ActivityAddProduct.this, "Please scan a product first", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();

        }

        if (v == scanBtn) {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            Intent i = new Intent(ActivityAddProduct.this, ActivityScanner.class);
                            startActivityForResult(i, TAG_SCANNER);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toast.makeText(ActivityAddProduct.this, "Please allow storage permissions", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            token.continuePermissionRequest();
                        }
                    }).check();
        }

        if (v == addBtn) {
            final String barcode_val = scanVal.getText().toString().trim();
            final String odrdt = order_date.getText().toString().trim();
            final String warantydt = warranty_date.getText().toString().trim();

            // The checks run in order and stop at the first empty value, so only one message
            // appears per press and no request is sent.
            if (barcode_val.equals("")) {
                Toast.makeText(ActivityAddProduct.this, "Something went wrong, please try again later", Toast.LENGTH_SHORT).show();
                return;
            }
            if (odrdt.equals("")) {
                Toast.makeText(ActivityAddProduct.this, "Please select order date", Toast.LENGTH_SHORT).show();
                return;
            }
            if (warantydt.equals("")) {
                Toast.makeText(ActivityAddProduct.this, "Please select warranty date", Toast.LENGTH_SHORT).show();
                return;
            }


            // The overlay stays until one of the two listeners below dismisses it.
            hud.show();

            StringRequest stringRequest = new StringRequest(
                    Request.Method.POST,
                    UrlConstants.URL_ADD_PRODUCT_TO_TEMP,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response", response);
                            hud.dismiss();
                            try {
                                JSONObject obj = new JSONObject(response);
                                if (!obj.getBoolean("error")) {


                                    Toast.makeText(ActivityAddProduct.this, "Successfully Added", Toast.LENGTH_SHORT).show();
                                    // On success the activity closes and returns to the screen
                                    // that opened it.
                                    finish();

                                } else {
                                    // Server-reported failures and unparseable replies show a
                                    // dialog rather than a toast and keep the screen open, so the
                                    // entry can be sent again.
                                    ShowErrorDialog.showError(ActivityAddProduct.this,"Oops...",obj.getString("message"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ShowErrorDialog.showError(ActivityAddProduct.this,"Oops...",e.getMessage());

                            }
                        }
                    },
                    new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            ShowErrorDialog.showError(ActivityAddProduct.this,"Oops...",error.getMessage());

                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<>();

                    // The values captured above are sent with the username DBController returns,
                    // the current month count and the end-date text, which is read from its field
                    // at the moment Volley asks for the parameters.
                    params.put("brcd", barcode_val);
                    params.put("odt", odrdt);
                    params.put("wdt", warantydt);
                    params.put("unm", controller.getPersonUsername());
                    params.put("no_month", no_month);
                    params.put("twarranty", warranty_end_date.getText().toString().trim());

                    return params;
                }


            };

            //adding the string request to request queue
            RequestHandler.getInstance(ActivityAddProduct.this).addToRequestQueue(stringRequest);


        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the scanner request with data is handled; a non-empty code
        // goes straight to the lookup, which writes it into the field only once the server accepts
        // it.
        if (requestCode == TAG_SCANNER && resultCode == RESULT_OK && data != null) {
            String barcode_val = data.getStringExtra("result");
            if (!barcode_val.equals("")) {
                fetchProductData(barcode_val);
            }else {
                Toast.makeText(ActivityAddProduct.this, "Something Wrong! Please Try Again",Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * @param val product code to look up
     */
    private void fetchProductData(final String val) {
        // The overlay covers the lookup and is dismissed in both the response and the error
        // listener.
        hud.show();

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                UrlConstants.URL_GET_PRODUCT_FROM_BARCODE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        hud.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (!obj.getBoolean("error")) {

                                String product_model = obj.getString("modelnm");
                                String brand_nm = obj.getString("brndnm");
                                String cat_nm = obj.getString("catnm");
                                // no_month is overwritten by the reply, so a later add sends the
                                // product's own count even if another spinner value had been
                                // chosen before the scan.
                                no_month = obj.getString("no_month");

                                // An empty count leaves the spinner entries, selection and end
                                // date as they were.
                                if (!no_month.equals("")) {
                                    durationList.clear();
                                    durationList.add( new SpinnerData("","Select"));

                                    // Options run from 0 to twice the default minus one, each
                                    // shown and stored as the same number; with no_month "12" the
                                    // list holds the placeholder plus 0 to 23, 25 entries in all.
                                    for (int i = 0; i < Integer.parseInt(no_month) *2 ; i ++){
                                        durationList.add(new SpinnerData(String.valueOf(i),String.valueOf(i)));
                                    }

                                    // A fresh adapter is set on the rebuilt list so the spinner
                                    // shows the new entries.
                                    ArrayAdapter<SpinnerData> durationAdapter = new ArrayAdapter<SpinnerData>(ActivityAddProduct.this, android.R.layout.simple_spinner_item, durationList);
                                    durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spinnerWarrantyDuration.setAdapter(durationAdapter);

                                    // Value n sits at index n+1 because the placeholder takes
                                    // index 0, so with "12" the selection index is 13, the entry
                                    // showing 12.
                                    spinnerWarrantyDuration.setSelection(Integer.parseInt(no_month) + 1);
                                    // The end date is computed here straight from the default
                                    // count and the current warranty start date.
                                    getWarrantyDate(Integer.parseInt(no_month));
                                }

                                // The code is written into the field only after a successful
                                // reply, so a failed lookup leaves any earlier code in place.
                                brand.setText(brand_nm);
                                category.setText(cat_nm);
                                model.setText(product_model);
                                scanVal.setText(val);


                            } else {
                                // A reply flagged as an error, or bad JSON below, shows only a
                                // toast; the fields and spinner from any earlier lookup stay as
                                // they were.
                                Toast.makeText(ActivityAddProduct.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityAddProduct.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures dismiss the overlay and show the error's
                        // message without touching the fields.
                        hud.dismiss();
                        Toast.makeText(ActivityAddProduct.this, error.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                // The barcode is posted under brcd, the same key the add request uses for it.
                params.put("brcd", val);

                return params;
            }


        };

        //adding the string request to request queue
        RequestHandler.getInstance(ActivityAddProduct.this).addToRequestQueue(stringRequest);
    }

}
