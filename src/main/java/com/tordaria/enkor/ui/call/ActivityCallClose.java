/*
 * Shows one service call's customer and product details, lets the user scan a product barcode,
 * build a temporary spare-part list, and submit the call as closed. onCreate reads the "callsl"
 * extra. initElements wires the views and sends two independent POST requests: one fills the
 * spare-part list, the other fills the customer fields and the brand, category and part lists that
 * the add-product dialog reuses. Fields taken from the details response (srvs, xcallid, xcnm,
 * xbrnd2 and others) are later sent by closeCall and by the add-product request, and go as empty
 * strings if that response has not arrived. Every request is a Volley StringRequest queued on
 * RequestHandler, and most of them send the user name from DBController as "eby".
 */
package com.tordaria.enkor.ui.call;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.call.adapter.AdapterCallCloseTempProduct;
import com.tordaria.enkor.ui.call.pojo.CallCloseTempProduct;
import com.tordaria.enkor.ui.scanner.ActivityScanner;
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.HelperFunctions;
import com.tordaria.enkor.utilhelper.RecyclerViewMargin;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-screen activity whose clicks all go through the one onClick method below; the add-product
 * dialog and its network calls are built inline in openAddProductDialog.
 */
public class ActivityCallClose extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared blocking spinner shown during the barcode lookup, the stock lookup, the add-product
     * call and the close call; each of those success and error handlers dismisses it before doing
     * anything else.
     */
    private KProgressHUD hud;
    /**
     * Built in a field initializer with the activity as context; its getPersonUsername value is
     * read inside each request's getParams, when Volley builds the request body.
     */
    DBController controller = new DBController(this);

    /**
     * Key of the call being closed, sent as "sl" to the details request; it stays "" when the
     * intent has no extras, because the exception in onCreate is caught.
     */
    String callsl = "";
    ImageButton backBtn;
    /**
     * The title view shows the call id once details load, and callCloseBtn opens the confirmation
     * before closeCall runs.
     */
    TextView title,callCloseBtn;

    //Main views
    NestedScrollView content;
    /**
     * Customer fields, filled from the details response in fetchData.
     */
    TextView name,address,email,cont1,cont2;
    EditText scanVal;
    LinearLayout scanBtn;
    /**
     * Product fields; fetchData fills them and fetchProductData overwrites them when a scanned
     * barcode has stock.
     */
    TextView brand,category,model;
    Spinner spinnerWarranty;
    EditText date,remark;

    /**
     * Labels for the warranty spinner in display order; closeCall indexes this list by spinner
     * position and fetchProductData selects positions 1 and 2 directly, so the order here must
     * match those indexes.
     */
    ArrayList<String> warrantyList = new ArrayList<>();
    /**
     * Branch entries from the details response, with a "Select" placeholder at index 0.
     */
    ArrayList<SpinnerData> branchList = new ArrayList<>();
    ArrayList<SpinnerData> brandList = new ArrayList<>();
    ArrayList<SpinnerData> categoryList = new ArrayList<>();
    /**
     * Part entries, each carrying a third value, the category sl, that sortPart compares to filter
     * parts by category; index 0 is the "Select" placeholder, which sortPart skips.
     */
    ArrayList<SpinnerData> modelList = new ArrayList<>();


    /**
     * Value from the details response; it is sent with the close call and with stock lookups, and
     * a stock lookup is not made while it is still "".
     */
    String srvs = "";

    //spare part view
    RecyclerView recyclerProject;
    ProgressBar progressBar;
    /**
     * Recreated on every fetchTempDataFromServer call; the temporary-list response notifies
     * whatever adapter is current when it arrives.
     */
    AdapterCallCloseTempProduct adapter;
    LinearLayout addNewBtn1,addNewBtn2;


    /**
     * Loading indicator for the details request; it alternates with content and noData.
     */
    ProgressBar progressContent;
    TextView noData;

    //variables
    String xsl = "";
    /**
     * Values copied from the details response and reused when closing the call and adding parts.
     */
    String xcallid = "";
    String xrefno = "";
    String xcnm = "";
    String xpcd = "";
    String xbrnd2 = "";
    String xcat2 = "";
    String xmodelnm = "";
    String xcust_nm = "";
    String xaddr = "";
    String xcont = "";
    String xphno = "";
    String xmail = "";
    String xmob2 = "";

    //variables for date picker
    private int mYear, mMonth, mDay;


    //array list
    ArrayList<CallCloseTempProduct> itemList = new ArrayList<>();


    //model
    CallCloseTempProduct p = new CallCloseTempProduct();

    //barcode scan
    public static int TAG_SCANNER = 1010;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "callsl" extra must be read before initElements, because fetchData, started from
        // there, sends it immediately.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_close);
        try {
            // getExtras returns null when the activity is started without extras; the resulting
            // exception is caught and callsl keeps its empty default.
            callsl = getIntent().getExtras().getString("callsl");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Views must be found before onClickElements attaches listeners to them.
        initElements();
        onClickElements();

    }

    private void initElements() {
        // The HUD is not cancellable, so only the request handlers can hide it.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f);

        backBtn = findViewById(R.id.backBtn);
        title = findViewById(R.id.title);
        callCloseBtn = findViewById(R.id.callCloseBtn);

        content = findViewById(R.id.content);
        name = findViewById(R.id.name);
        address = findViewById(R.id.address);
        email = findViewById(R.id.email);
        cont1 = findViewById(R.id.cont1);
        cont2 = findViewById(R.id.cont2);
        scanVal = findViewById(R.id.scanVal);
        scanBtn = findViewById(R.id.scanBtn);
        brand = findViewById(R.id.brand);
        category = findViewById(R.id.category);
        model = findViewById(R.id.model);
        spinnerWarranty = findViewById(R.id.spinnerWarranty);
        date = findViewById(R.id.date);
        remark = findViewById(R.id.remark);

        recyclerProject = findViewById(R.id.recyclerProject);
        progressBar = findViewById(R.id.progressBar);

        addNewBtn1 = findViewById(R.id.addNewBtn1);
        addNewBtn2 = findViewById(R.id.addNewBtn2);

        progressContent = findViewById(R.id.progressContent);
        noData = findViewById(R.id.noData);

        //warranty spinner implement
        warrantyList.add("Select");
        // Index 0 "Select" is a placeholder that closeCall rejects; indexes 1 and 2 are the values
        // fetchProductData selects from the scan result.
        warrantyList.add("In Warranty");
        warrantyList.add("Out Warranty");

        // Spinner adapter over the plain string labels; the spinner's selected position indexes
        // straight back into warrantyList.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, warrantyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWarranty.setAdapter(adapter);

        //initialize recyclerview
        recyclerProject.setNestedScrollingEnabled(false);
        // The list sits inside a NestedScrollView, so nested scrolling is turned off above and
        // rows are laid out vertically.
        recyclerProject.setLayoutManager(new LinearLayoutManager(this));
        recyclerProject.setItemAnimator(new DefaultItemAnimator());
        // Adds spacing between spare-part rows through the RecyclerViewMargin decoration.
        RecyclerView.ItemDecoration itemDecoration = new RecyclerViewMargin(0, 1);
        recyclerProject.addItemDecoration(itemDecoration);
        // Both requests are queued at once and their responses may arrive in either order; each
        // one only touches its own views.
        fetchTempDataFromServer();

        fetchData();

    }

    private void fetchTempDataFromServer() {
        // Clears the shared list before handing the same instance to a new adapter, so earlier
        // rows disappear and the response refills the list in place.
        itemList.clear();
        // The adapter wraps the list returned by getTemporaryProductList, which is empty at this
        // point and filled when the response arrives.
        adapter = new AdapterCallCloseTempProduct(this, getTemporaryProductList());
        recyclerProject.setAdapter(adapter);

    }

    /**
     * Returns itemList at once while the request is still pending; rows are appended to that same
     * list when the response arrives and the adapter is notified. For example, a response with two
     * rows adds two entries and triggers two notifyDataSetChanged calls.
     */
    private ArrayList<CallCloseTempProduct> getTemporaryProductList() {

        // The list is hidden behind the progress bar until the request succeeds, fails or cannot
        // be parsed.
        progressBar.setVisibility(View.VISIBLE);
        recyclerProject.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_GET_TEMPORARY_PRODUCT_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // The server signals failure through a boolean "error" field; when it
                            // is true nothing is added and the list is shown as it stands.
                            if (!resObj.getBoolean("error")) {

                                // The temporary part rows arrive under the "warranty" key;
                                // getString throws when any listed field is missing, which ends
                                // the loop in the catch below.
                                JSONArray jsonArray = resObj.getJSONArray("warranty");

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // A new object per row, so each list entry is its own instance
                                    // even though the field p is reused.
                                    p = new CallCloseTempProduct();

                                    p.setSl(jsonObject.getString("sl"));
                                    p.setBrand(jsonObject.getString("brand"));
                                    p.setCnm(jsonObject.getString("cnm"));
                                    p.setPartcd(jsonObject.getString("partcd"));
                                    p.setRefno(jsonObject.getString("refno"));
                                    p.setQnty(jsonObject.getString("qnty"));

                                    itemList.add(p);
                                    // Notifies inside the loop, once per row added.
                                    adapter.notifyDataSetChanged();

                                }

                                progressBar.setVisibility(View.GONE);
                                recyclerProject.setVisibility(View.VISIBLE);

                                // Shows the second add button in place of the first only when the
                                // list has rows; nothing in this code switches them back.
                                if (itemList.size() > 0) {
                                    addNewBtn1.setVisibility(View.GONE);
                                    addNewBtn2.setVisibility(View.VISIBLE);
                                }

                            } else {

                                // The server reported an error, so the list is shown as it stands,
                                // which is empty after the clear.
                                progressBar.setVisibility(View.GONE);
                                recyclerProject.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON ends the loading state the same way, keeping any rows
                            // parsed before the failure.
                            progressBar.setVisibility(View.GONE);
                            recyclerProject.setVisibility(View.VISIBLE);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the list is shown empty.
                        progressBar.setVisibility(View.GONE);
                        recyclerProject.setVisibility(View.VISIBLE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The temporary list is keyed only by the user name, not by the call.
                params.put("eby", controller.getPersonUsername());
                return params;
            }
        };

        // Queued asynchronously, so the return below happens before any row is added.
        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);
        return itemList;

    }

    /**
     * Loads the call details and the lookup lists, storing values in fields for closeCall and
     * openAddProductDialog.
     */
    private void fetchData() {

        // Only one of progressContent, content and noData is visible at a time; each outcome below
        // sets all three.
        progressContent.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CALL_CLOSE_DETAILS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // Every getString call throws JSONException when its key is missing,
                            // so one absent field sends the whole response to the noData state in
                            // the catch.
                            if (!resObj.getBoolean("error")) {

                                // These fields are kept for the close and add-product requests,
                                // not only for display.
                                xsl = resObj.getString("sl");
                                xcallid = resObj.getString("callid");
                                xrefno = resObj.getString("refno");
                                xcnm = resObj.getString("cnm");
                                srvs = resObj.getString("srvs");
                                xpcd = resObj.getString("pcd");
                                xbrnd2 = resObj.getString("brnd2");
                                xcat2 = resObj.getString("cat2");
                                xmodelnm = resObj.getString("modelnm");
                                xcust_nm = resObj.getString("cust_nm");
                                xaddr = resObj.getString("addr");
                                xcont = resObj.getString("cont");
                                xphno = resObj.getString("phno");
                                xmail = resObj.getString("mail");
                                xmob2 = resObj.getString("mob2");


                                //set data to the views
                                name.setText(xcust_nm);
                                address.setText(xaddr);
                                email.setText(xmail);
                                cont1.setText(xcont);
                                cont2.setText(xmob2);
                                // The title shows the call id, not a fixed caption.
                                title.setText(xcallid);

                                brand.setText(xbrnd2);
                                category.setText(xcat2);
                                model.setText(xmodelnm);


                                //populate branch list
                                branchList.clear();
                                // Each lookup list starts with a "Select" entry whose sl is "", so
                                // a selected placeholder gives "" in the dialog's selection
                                // holders.
                                branchList.add(new SpinnerData("", "Select"));
                                // Rows from the "branch" array become sl and bnm pairs.
                                JSONArray branchArray = resObj.getJSONArray("branch");
                                for (int i = 0; i < branchArray.length(); i++) {

                                    JSONObject jsonObject = branchArray.getJSONObject(i);
                                    // Clearing each list first keeps a repeated load from
                                    // appending duplicate entries.
                                    branchList.add(new SpinnerData(jsonObject.getString("sl"), jsonObject.getString("bnm")));
                                }

                                //populate brand list
                                brandList.clear();
                                brandList.add(new SpinnerData("", "Select"));
                                JSONArray brandArray = resObj.getJSONArray("brand");
                                for (int i = 0; i < brandArray.length(); i++) {

                                    JSONObject jsonObject = brandArray.getJSONObject(i);
                                    brandList.add(new SpinnerData(jsonObject.getString("sl"), jsonObject.getString("brnd")));
                                }

                                //populate category list
                                categoryList.clear();
                                categoryList.add(new SpinnerData("", "Select"));
                                JSONArray categoryArray = resObj.getJSONArray("category");
                                for (int i = 0; i < categoryArray.length(); i++) {

                                    JSONObject jsonObject = categoryArray.getJSONObject(i);
                                    categoryList.add(new SpinnerData(jsonObject.getString("sl"), jsonObject.getString("cat")));
                                }


                                //populate part list
                                modelList.clear();
                                modelList.add(new SpinnerData("", "Select"));
                                // Parts come from the "part" array, and the "cat" value is kept as
                                // the third SpinnerData value used for category filtering.
                                JSONArray partArray = resObj.getJSONArray("part");
                                for (int i = 0; i < partArray.length(); i++) {

                                    JSONObject jsonObject = partArray.getJSONObject(i);
                                    modelList.add(new SpinnerData(jsonObject.getString("sl"), jsonObject.getString("nm"), jsonObject.getString("cat")));
                                }

                                // The form is shown only after every field and list has parsed.
                                progressContent.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                noData.setVisibility(View.GONE);

                            } else {

                                // An error response hides the form and shows the noData view.
                                progressContent.setVisibility(View.GONE);
                                content.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            // A parse failure leaves the form hidden; lists cleared before the
                            // failing array may be partly filled.
                            progressContent.setVisibility(View.GONE);
                            content.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A network error is shown the same way as a server error.
                        progressContent.setVisibility(View.GONE);
                        content.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The call key from the intent selects which call's details come back.
                params.put("sl", callsl);
                params.put("eby", controller.getPersonUsername());
                return params;
            }
        };

        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);


    }

    /**
     * Every clickable view uses the activity as its listener, so onClick compares against each
     * one.
     */
    private void onClickElements() {

        backBtn.setOnClickListener(this);
        callCloseBtn.setOnClickListener(this);
        scanBtn.setOnClickListener(this);
        date.setOnClickListener(this);
        addNewBtn1.setOnClickListener(this);
        addNewBtn2.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Compares view identity; the checks are independent ifs, and only the one matching the
        // clicked view runs.
        if (v == backBtn) {
            onBackPressed();
        }
        if (v == callCloseBtn) {
            // Asks for confirmation first; only YES reaches closeCall, and NO does nothing.
            AlertView alert = new AlertView("CLOSE CALL", "Do you wan to close this call?", AlertStyle.DIALOG);
            alert.addAction(new AlertAction("YES", AlertActionStyle.NEGATIVE, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                    closeCall();
                }
            }));
            alert.addAction(new AlertAction("NO", AlertActionStyle.DEFAULT, new AlertActionListener() {
                @Override
                public void onActionClick(AlertAction action) {
                }
            }));
            alert.show(this);
        }
        if (v == scanBtn) {
            // Asks for camera permission through Dexter; the scanner opens only after the
            // permission is granted, and its result comes back in onActivityResult under
            // TAG_SCANNER.
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {

                            Intent intent = new Intent(ActivityCallClose.this, ActivityScanner.class);
                            startActivityForResult(intent, TAG_SCANNER);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {

                            // On denial a toast is shown and the scanner is not started.
                            Toast.makeText(ActivityCallClose.this,"Please allow storage permissions",Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                            // Continuing the token lets the system permission prompt appear again
                            // instead of stopping the request.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
        if (v == date) {
            // The picker always opens on today's date, not on the date already in the field.
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            // DatePicker reports months zero-based (January is 0), and that value
                            // is passed unchanged to HelperFunctions.formatDate.
                            date.setText(HelperFunctions.formatDate(year, monthOfYear, dayOfMonth));

                        }
                    }, mYear, mMonth, mDay);
            datePickerDialog.show();

        }
        if (v == addNewBtn1) {
            // Both add buttons open the same dialog with the lists filled by fetchData; before
            // that response arrives the lists are empty.
            openAddProductDialog(brandList,categoryList,modelList);
        }
        if (v == addNewBtn2) {
            openAddProductDialog(brandList,categoryList,modelList);
        }

    }

    /**
     * Validates the form and posts the close request; on success the activity finishes.
     */
    private void closeCall() {

        String sRemark = remark.getText().toString().trim();
        String sBarcode = scanVal.getText().toString().trim();
        String sExpDate = date.getText().toString().trim();
        // The spinner position indexes warrantyList directly, so position 0 yields "Select".
        String sWarranty = warrantyList.get(spinnerWarranty.getSelectedItemPosition());

        // Checks run in order: the warranty type first, then the expiry date; the barcode and the
        // remark may be empty.
        if (sWarranty.equals("Select")) {
            Toast.makeText(this, "Select warranty type", Toast.LENGTH_SHORT).show();
        } else if (sExpDate.equals("")) {
            Toast.makeText(this, "Enter expiry date", Toast.LENGTH_SHORT).show();
        } else {

            // The HUD blocks further input until the request returns.
            hud.show();

            StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CLOSE_CALL_SUBMIT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response",response);
                            // Dismissed before parsing, so the HUD is also hidden when parsing
                            // fails.
                            hud.dismiss();
                            try {
                                JSONObject resObj = new JSONObject(response);
                                if (!resObj.getBoolean("error")){

                                    Toast.makeText(ActivityCallClose.this, "Call Closed Successfully", Toast.LENGTH_SHORT).show();
                                    // On success the screen closes; on any failure it stays open
                                    // with a toast.
                                    finish();

                                } else {

                                    // The server's "message" is shown as it is; getString throws
                                    // if it is absent, which goes to the catch.
                                    Toast.makeText(ActivityCallClose.this,resObj.getString("message"),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ActivityCallClose.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            // Network failures show the Volley error message.
                            Toast.makeText(ActivityCallClose.this,error.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Most values come from the details response, not from the visible views;
                    // brand, category and model text changed by a scan is not sent here.
                    params.put("srvs", srvs);
                    params.put("callid", xcallid);
                    // The "cid" parameter carries the stored xcnm value.
                    params.put("cid", xcnm);
                    // The barcode is whatever is in scanVal, typed or scanned, and may be empty.
                    params.put("barcode", sBarcode);
                    params.put("brnd2", xbrnd2);
                    params.put("cat2", xcat2);
                    params.put("mdl", xmodelnm);
                    params.put("pcd", xpcd);

                    // Maps the spinner label to the server token; since "Select" is rejected
                    // earlier, any label other than "In Warranty" is "Out Warranty" here.
                    if (sWarranty.equals("In Warranty")){
                        params.put("warnty", "Inwarranty");
                    } else {
                        params.put("warnty", "Outwarranty");
                    }

                    // The expiry date is sent in whatever format the field holds, which is
                    // HelperFunctions output when picked or the server's value after a scan.
                    params.put("exprdt", sExpDate);
                    params.put("rmrk", sRemark);
                    // getParams runs when Volley builds the body, so these values are read after
                    // the request is queued.
                    params.put("eby", controller.getPersonUsername());
                    return params;
                }
            };

            RequestHandler.getInstance(this).addToRequestQueue(stringRequest);

        }

    }

    /**
     * Handles only the scanner's result; other request codes and cancelled scans are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used when the scanner was started.
        if (requestCode == TAG_SCANNER) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The scanner returns the decoded text under the "result" extra.
                    String result = data.getStringExtra("result");
                    // An empty result shows a retry toast instead of querying the server.
                    if (!result.equals("")) {
                        fetchProductData(result);
                    } else {
                        //Scan failed
                        Toast.makeText(this, "Something Wrong! Please Try Again", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Looks up a scanned barcode and copies the warranty type, product names and expiry date into
     * the form.
     */
    private void fetchProductData(String val) {

        // Re-enables the date field first, so a lock left by an earlier scan is lifted before this
        // lookup decides again.
        date.setEnabled(true);
        // The HUD stays up until the lookup answers or fails.
        hud.show();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_GET_BARCODE_WARRANTY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response",response);
                        hud.dismiss();
                        try {
                            JSONObject resObj = new JSONObject(response);
                            if (!resObj.getBoolean("error")){

                                // All six keys must be present; a missing one throws and only a
                                // toast is shown, leaving the form unchanged.
                                String modelName = resObj.getString("model");
                                String brandName = resObj.getString("brnd");
                                String categoryName = resObj.getString("cat");
                                String warrantyType = resObj.getString("wtyp");
                                String expiryDate = resObj.getString("dt");
                                String stockQty = resObj.getString("stock");

                                // Any warranty type other than "Inwarranty" selects index 2, "Out
                                // Warranty".
                                if(warrantyType.equals("Inwarranty")){
                                    spinnerWarranty.setSelection(1);
                                } else {
                                    spinnerWarranty.setSelection(2);
                                }

                                //set scan value
                                scanVal.setText(val);

                                //set data
                                if (Integer.parseInt(stockQty) > 0){

                                    // These fields are filled only when the stock parsed from
                                    // "stock" is above zero: for example "3" fills the fields and
                                    // locks the date, while "0" keeps the previous values and
                                    // leaves the date editable. The scanned barcode is written to
                                    // scanVal either way.
                                    brand.setText(brandName);
                                    category.setText(categoryName);
                                    model.setText(modelName);
                                    date.setText(expiryDate);
                                    // Disabling the field also stops its click from opening the
                                    // date picker, so the scanned expiry date is kept.
                                    date.setEnabled(false);
                                }

                            } else {

                                // An error response shows the server's message and leaves the form
                                // as it was.
                                Toast.makeText(ActivityCallClose.this,resObj.getString("message"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityCallClose.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hud.dismiss();
                        Toast.makeText(ActivityCallClose.this,error.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Only the barcode is sent; this request does not include the user name.
                params.put("brcd", val);
                return params;
            }
        };

        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Builds a fresh dialog on each call, fed from the lists fetchData filled; brand, category and
     * part selections, the stock lookup and the add request all live inside it, and a successful
     * add reloads the spare-part list.
     */
    private void openAddProductDialog(ArrayList<SpinnerData> brandList, ArrayList<SpinnerData> categoryList, ArrayList<SpinnerData> partList) {

        // Inflated without a parent because the dialog builder attaches the view.
        View view = getLayoutInflater().inflate(R.layout.layout_add_product, null);

        TextView closeBtn = view.findViewById(R.id.closeBtn);
        TextView addBtn = view.findViewById(R.id.addBtn);
        SearchableSpinner spinnerBrand = view.findViewById(R.id.spinnerBrand);
        SearchableSpinner spinnerCategory = view.findViewById(R.id.spinnerCategory);
        SearchableSpinner spinnerPart = view.findViewById(R.id.spinnerPart);
        EditText stock = view.findViewById(R.id.stock);
        EditText qty = view.findViewById(R.id.qty);

        //spinner values
        String[] sBrand = {""};
        // One-element arrays act as mutable holders, since the anonymous listeners below can only
        // capture effectively final locals; each starts as "" until a selection or lookup fills
        // it.
        String[] sCategory = {""};
        String[] sPart = {""};
        String[] ref_no = {""};


        //populate brand in the spinner----------------------------------------------------
        spinnerBrand.setTitle("Select Brand");
        // Adapter over the shared brand list, so its first entry is the "Select" placeholder.
        ArrayAdapter adapter = new ArrayAdapter(ActivityCallClose.this, android.R.layout.simple_spinner_item, brandList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBrand.setAdapter(adapter);

        // Stores the chosen brand's sl; the placeholder stores "".
        spinnerBrand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerData sp = (SpinnerData) parent.getSelectedItem();
                sBrand[0] = sp.getSl();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //populate category in the spinner----------------------------------------------------
        spinnerCategory.setTitle("Select Category");
        ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, categoryList);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategory.setAdapter(adapter2);

        // Choosing a category stores its sl and then rebuilds the part spinner to show only that
        // category's parts.
        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerData sp = (SpinnerData) parent.getSelectedItem();
                sCategory[0] = sp.getSl();

                sortPart(sCategory[0]);
            }

            // Builds a new list starting with its own placeholder and copies the parts whose third
            // value equals the chosen category sl. The loop starts at 1 to skip the placeholder
            // already in partList. For example, with category sl "5" only parts tagged "5" remain;
            // choosing the category placeholder keeps only parts tagged "".
            private void sortPart(String sl) {

                ArrayList<SpinnerData> tempList = new ArrayList<>();
                tempList.add(new SpinnerData("", "Select"));

                for (int i = 1; i < partList.size(); i++) {

                    String typeSlNo = partList.get(i).getData();

                    if (typeSlNo.equals(sl)) {
                        tempList.add(partList.get(i));
                    }
                }

                // Setting a new adapter replaces the full part list set further down and resets
                // the part selection.
                ArrayAdapter adapter = new ArrayAdapter(ActivityCallClose.this, android.R.layout.simple_spinner_item, tempList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPart.setAdapter(adapter);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //populate part in the spinner-------------------------------------------------------------------
        spinnerPart.setTitle("Select Part Name");
        // The part spinner first shows every part; category selections replace this adapter with
        // filtered ones.
        ArrayAdapter<SpinnerData> adapter3 = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item, partList);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPart.setAdapter(adapter3);
        spinnerPart.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Stores the chosen part's sl, which is "" for the placeholder.
                SpinnerData sp = (SpinnerData) parent.getSelectedItem();
                sPart[0] = sp.getSl();

                // The stock lookup runs only when a real part is chosen and srvs was loaded;
                // otherwise the stock field keeps whatever it held.
                if (!sPart[0].equals("") && !srvs.equals("")){
                    // The branch code is fixed at "1", the same value the add request sends as
                    // "bcd".
                    getStockQty(sPart[0], "1", srvs);
                }
            }

            // Fetches the available stock for the chosen part and keeps the reference number the
            // add request needs.
            private void getStockQty(String part, String branch, String srvs) {

                hud.show();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_GET_STOCK_QTY,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                Log.d("Response", response);
                                hud.dismiss();

                                try {
                                    JSONObject resObj = new JSONObject(response);
                                    if (!resObj.getBoolean("error")) {

                                        // The stock field is filled from the "stout" value, and
                                        // the add button later checks the quantity against it.
                                        stock.setText(resObj.getString("stout"));
                                        // Kept for the add request, where it is sent as "refno1".
                                        ref_no[0] = resObj.getString("refno");


                                    } else {

                                        // On an error the stock field keeps its previous value,
                                        // which may belong to an earlier part.
                                        Toast.makeText(ActivityCallClose.this, resObj.getString("message"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ActivityCallClose.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hud.dismiss();
                                Toast.makeText(ActivityCallClose.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("partcd", part);
                        params.put("bcd", branch);
                        params.put("srvs", srvs);
                        params.put("eby", controller.getPersonUsername());
                        return params;
                    }
                };

                RequestHandler.getInstance(ActivityCallClose.this).addToRequestQueue(stringRequest);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Uses the CustomDialog style; the back button can cancel it, but touching outside does
        // not.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomDialog);
        builder.setView(view);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards the selections; the next open builds a new dialog with empty
                // holders.
                dialog.dismiss();
            }
        });


        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both values are read as entered when the button is pressed.
                String sStock = stock.getText().toString().trim();
                String sQty = qty.getText().toString().trim();

                // An empty stock field means no stock lookup has succeeded yet in this dialog.
                if (sQty.equals("") || sStock.equals("")){
                    Toast.makeText(ActivityCallClose.this,"Stock Not Available Or Invalid Quantity",Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(sQty) <= 0 || Integer.parseInt(sQty) > Integer.parseInt(sStock)){
                    Toast.makeText(ActivityCallClose.this,"Invalid Quantity",Toast.LENGTH_SHORT).show();
                } else {

                    //call the api
                    hud.show();

                    StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_TEMPORARY_ADD_PRODUCT,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    Log.d("Response", response);
                                    hud.dismiss();
                                    try {
                                        JSONObject resObj = new JSONObject(response);
                                        if (!resObj.getBoolean("error")) {

                                            Toast.makeText(ActivityCallClose.this, "Product Added Successfully", Toast.LENGTH_SHORT).show();
                                            // On success the temporary list is reloaded from the
                                            // server before the dialog closes; on failure the
                                            // dialog stays open so the entry can be corrected.
                                            fetchTempDataFromServer();
                                            dialog.dismiss();

                                        } else {

                                            Toast.makeText(ActivityCallClose.this, resObj.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ActivityCallClose.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }

                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    hud.dismiss();
                                    Toast.makeText(ActivityCallClose.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }) {

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            // Sends the selections from the holder arrays as they stand when
                            // Volley builds the body; brand or category may still be "" if never
                            // chosen.
                            params.put("qnty", sQty);
                            params.put("partcd", sPart[0]);
                            params.put("cat", sCategory[0]);
                            params.put("brnd", sBrand[0]);
                            params.put("refno1", ref_no[0]);
                            params.put("callid", xcallid);
                            // The branch code matches the fixed "1" used in the stock lookup.
                            params.put("bcd", "1");
                            params.put("eby", controller.getPersonUsername());
                            return params;
                        }
                    };

                    RequestHandler.getInstance(ActivityCallClose.this).addToRequestQueue(stringRequest);

                }

            }
        });

        // The window is resized after show: attributes are copied from the dialog window, then the
        // width is set to 90% and the height to 80% of the screen, for example 972 by 1872 pixels
        // on a 1080 by 2340 display.
        dialog.show();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = (int) (screenWidth * 0.9f);
        params.height = (int) (screenHeight * 0.8f);
        dialog.getWindow().setAttributes(params);

    }

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through its
     * interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


}
