/*
 * Lists service calls fetched from the server for the values passed in the launching intent, with
 * an optional filter dialog. onCreate reads the extras and wires the views. Every onResume,
 * including the first, calls fetchDataFromServer, which builds a fresh adapter and posts a Volley
 * request whose form parameters come from the extras and the filter fields. The response handler
 * refills the shared itemList and switches between the progress bar, the list and the noData
 * panel. The filter dialog writes the date, customer, category and service-center fields that the
 * next request sends, and both its Filter button and the reload button refetch.
 */
package com.tordaria.enkor.ui.call;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.call.adapter.AdapterCall;
import com.tordaria.enkor.ui.call.pojo.Call;
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.HelperFunctions;
import com.tordaria.enkor.utilhelper.MyApplication;
import com.tordaria.enkor.utilhelper.RecyclerViewMargin;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCallList extends AppCompatActivity implements View.OnClickListener{

    //widgets
    ImageButton backBtn,filterBtn;
    TextView title;
    private KProgressHUD hud;
    /**
     * Supplies the person level, which decides the srvs parameter and whether the service-center
     * picker is shown.
     */
    DBController controller = new DBController(this);
    /**
     * Public so the call adapter can reach them through its activity.
     */
    public FrameLayout noData;
    ProgressBar progressBar;
    AdapterCall adapter;
    public RecyclerView recyclerProject;
    TextView reloadBtn;

    /**
     * Scratch values for the date pickers' initial date; each picker click overwrites them with
     * today's date.
     */
    private int mYear, mMonth, mDay;
    /**
     * From and to dates, posted as fdt and tdt. They stay empty when the filter is unavailable and
     * are overwritten by the date pickers in the filter dialog.
     */
    String sFdt = "";
    String sTdt = "";
    /**
     * Selected SpinnerData sl values, posted as cat, cust and srvs; each is an empty string until
     * the filter dialog reports a selection.
     */
    String sCategory = "";
    String sCustomer = "";
    String sServiceCenter = "";

    /**
     * Spinner positions remembered so that reopening the filter dialog restores the earlier
     * selections; 0 is the first entry of each shared list.
     */
    int customerPos = 0;
    int serviceCenterPos = 0;
    int categoryPos = 0;

    /**
     * Taken from the intent extra; when true it shows the filter button and seeds a default date
     * range.
     */
    Boolean isFilterAvailable;


    /**
     * Intent extras: unm, ulvl and callstat are posted as unm, lvl and stat, and stitle becomes
     * the header text.
     */
    String unm;
    String ulvl;
    String stitle;
    String callstat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_list);
        // getExtras() returns null when the activity is started without extras, so the reads are
        // wrapped in a try; a missing key falls back to the default given with it.
        try{
            unm = getIntent().getExtras().getString("unm","");
            ulvl = getIntent().getExtras().getString("ulvl","");
            stitle = getIntent().getExtras().getString("title","");
            isFilterAvailable = getIntent().getExtras().getBoolean("isFilterAvailable",false);
            callstat = getIntent().getExtras().getString("callstat","");
        }catch (Exception e){
            e.printStackTrace();
        }
        // No fetch happens here, because onResume runs after onCreate and performs the first load.
        initElements();
        onClickElements();
    }

    private void initElements(){
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.50f);
        backBtn = findViewById(R.id.backBtn);
        filterBtn = findViewById(R.id.filterBtn);
        title = findViewById(R.id.title);
        title.setText(stitle);
        if(isFilterAvailable){
            filterBtn.setVisibility(View.VISIBLE);
        }else{
            filterBtn.setVisibility(View.GONE);
        }
        // The "1" in the first pattern is literal text, so the default range runs from day 1 of
        // the current month to today. For example, on the 17th fdt starts with 1 and tdt with 17,
        // both carrying the current month and year.
        if(isFilterAvailable){
            sFdt = new SimpleDateFormat("1-MMM-yyyy", Locale.getDefault()).format(new Date());
            sTdt = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
        }else{
            sFdt = "";
            sTdt = "";
        }

        reloadBtn = findViewById(R.id.reloadBtn);
        noData = findViewById(R.id.noData);
        progressBar = findViewById(R.id.progressBar);

        recyclerProject = findViewById(R.id.recyclerProject);
        recyclerProject.setLayoutManager(new LinearLayoutManager(this));
        recyclerProject.setItemAnimator(new DefaultItemAnimator());

        RecyclerViewMargin decoration = new RecyclerViewMargin(0,1);
        recyclerProject.addItemDecoration(decoration);
    }

    /**
     * Creates a new adapter over the list that getData returns and attaches it; that list is still
     * being filled when this runs, because the request completes later in its callback.
     */
    private void fetchDataFromServer(){
        adapter = new AdapterCall(this, getData());
        recyclerProject.setAdapter(adapter);
    }

    /**
     * Holds the parsed rows. Every getData call returns this same instance, and it is cleared at
     * the start of each response, so each reply replaces the previous rows.
     */
    ArrayList<Call> itemList = new ArrayList<>();
    /**
     * Reused as a cursor while parsing; each row gets a new Call before it is added.
     */
    Call p = new Call();
    /**
     * Shows the progress bar, queues the POST and returns itemList at once, before any response
     * arrives; the listeners fill it later and set the final visibility.
     */
    private ArrayList<Call> getData() {
        // Exactly one of progressBar, recyclerProject and noData is visible in each settled state:
        // progress while waiting, the list when rows arrive, and noData for an empty list, an
        // error flag, bad JSON or a network error.
        progressBar.setVisibility(View.VISIBLE);
        recyclerProject.setVisibility(View.GONE);
        noData.setVisibility(View.GONE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CALL_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("response",response);
                        // Cleared before parsing so a reload replaces rows instead of appending.
                        // On a malformed or error reply the list stays empty and noData is shown.
                        itemList.clear();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            // A reply whose "error" value is true is treated like an empty result.
                            if (!error) {
                                // getString on a JSON array returns the array's text, so an empty
                                // array compares equal to "[]" and takes the no-data branch.
                                if (!jsonObject.getString("calllist").equals("[]")) {
                                    JSONArray itemsJSONArray = jsonObject.getJSONArray("calllist");
                                    for (int i = 0; i < itemsJSONArray.length(); i++) {
                                        // Every field is read with getString, which throws
                                        // JSONException when a key is absent. The catch below then
                                        // hides the list even if earlier rows were already added.
                                        JSONObject object = itemsJSONArray.getJSONObject(i);
                                        p = new Call();
                                        p.setSl(object.getString("sl"));
                                        p.setCall_id(object.getString("call_id"));
                                        p.setTech_id(object.getString("tech_id"));
                                        p.setTech_nm(object.getString("tech_nm"));
                                        p.setTech_mail(object.getString("tech_mail"));
                                        p.setTech_mob(object.getString("tech_mob"));
                                        p.setCust(object.getString("cust"));
                                        p.setCust_cont(object.getString("cust_cont"));
                                        p.setBrand(object.getString("brand"));
                                        p.setCat(object.getString("cat"));
                                        p.setModel(object.getString("model"));
                                        p.setAttdt(object.getString("attdt"));
                                        p.setDedt(object.getString("dedt"));
                                        p.setSrv_ct(object.getString("srv_ct"));
                                        p.setSrv_ct_cp(object.getString("srv_ct_cp"));
                                        p.setRmk(object.getString("rmk"));
                                        p.setP_rem(object.getString("p_rem"));
                                        p.setP_nm(object.getString("p_nm"));
                                        p.setStat(object.getString("stat"));
                                        // The JSON key closedate feeds setClose_date, while every
                                        // other key matches its setter's name.
                                        p.setClose_date(object.getString("closedate"));
                                        itemList.add(p);
                                        adapter.notifyDataSetChanged();
                                    }

                                    progressBar.setVisibility(View.GONE);
                                    recyclerProject.setVisibility(View.VISIBLE);
                                    noData.setVisibility(View.GONE);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    recyclerProject.setVisibility(View.GONE);
                                    noData.setVisibility(View.VISIBLE);
                                }
                            } else {
                                progressBar.setVisibility(View.GONE);
                                recyclerProject.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            recyclerProject.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                recyclerProject.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("stat", callstat);
                params.put("unm", unm);
                params.put("lvl", ulvl);
                params.put("cat",sCategory);
                // Only level "-1" posts the chosen service center; for any other level srvs is
                // unm. This matches the filter dialog, which hides the service-center picker for
                // those levels.
                if(controller.getPersonLvl().equals("-1")){
                    params.put("srvs", sServiceCenter);
                }else{
                    params.put("srvs",unm);
                }
                params.put("cust",sCustomer);
                params.put("fdt",sFdt);
                params.put("tdt",sTdt);
                return params;
            }
        };

        // Each attempt gets an initial timeout of 500000 ms (500 s), with Volley's default retry
        // count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued on the shared queue from RequestHandler. Volley delivers the callbacks on the
        // main thread, which is why they can touch views directly.
        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);

        return itemList;
    }

    private void onClickElements(){
        backBtn.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        reloadBtn.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        if(view == backBtn){
            onBackPressed();
        }
        if(view == filterBtn){
            openFilterDialog();
        }
        if(view == reloadBtn){
            fetchDataFromServer();
        }
    }

    /**
     * Builds the filter dialog afresh each time it opens. Date and spinner choices write straight
     * into the activity fields, so they apply to the next request even when the dialog is closed
     * with Close instead of Filter; Filter only dismisses and refetches.
     */
    private void openFilterDialog(){
        //inflate a layout
        View dialogView = getLayoutInflater().inflate(R.layout.layout_call_filter,null);
        //init elements
        TextView closeBtn = dialogView.findViewById(R.id.closeBtn);
        // This local is the dialog's apply button and shadows the header filterBtn field inside
        // this method.
        TextView filterBtn = dialogView.findViewById(R.id.filterBtn);
        EditText fdt = dialogView.findViewById(R.id.fdt);
        EditText tdt = dialogView.findViewById(R.id.tdt);
        SearchableSpinner spinnerCustomer = dialogView.findViewById(R.id.spinnerCustomer);
        SearchableSpinner spinnerCategory = dialogView.findViewById(R.id.spinnerCategory);
        SearchableSpinner spinnerServiceCenter = dialogView.findViewById(R.id.spinnerServiceCenter);
        LinearLayout serviceCenterLayout = dialogView.findViewById(R.id.serviceCenterLayout);

        // The service-center picker is offered only at person level "-1", the same level for which
        // getParams sends sServiceCenter.
        if(!controller.getPersonLvl().equals("-1")){
            serviceCenterLayout.setVisibility(View.GONE);
        }

        //set previous selected date
        fdt.setText(sFdt);
        tdt.setText(sTdt);

        //onclick datepicker dialog
        fdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today rather than on the previously chosen from-date, and
                // the month it takes and returns is zero-based, as Calendar.MONTH is.
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityCallList.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                // The same formatted text is shown in the field and stored for the
                                // fdt parameter.
                                fdt.setText(HelperFunctions.formatDate(year,monthOfYear,dayOfMonth));
                                sFdt = HelperFunctions.formatDate(year,monthOfYear,dayOfMonth);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        tdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityCallList.this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                tdt.setText(HelperFunctions.formatDate(year,monthOfYear,dayOfMonth));
                                sTdt = HelperFunctions.formatDate(year,monthOfYear,dayOfMonth);
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });


        spinnerCustomer.setTitle("Select Customer");
        // The three spinners read the shared lists held on MyApplication, and each selection
        // stores the item's sl and its position.
        ArrayAdapter<SpinnerData> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, MyApplication.customerList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
        spinnerCustomer.setAdapter(spinnerArrayAdapter);

        spinnerCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Reads the selected SpinnerData instead of indexing the list, so the sl that is
                // sent matches what the spinner shows.
                SpinnerData spinnerData = (SpinnerData) parentView.getSelectedItem();
                sCustomer = spinnerData.getSl();
                customerPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spinnerCategory.setTitle("Select Category");
        ArrayAdapter<SpinnerData> categoryArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, MyApplication.categoryList);
        categoryArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
        spinnerCategory.setAdapter(categoryArrayAdapter);

        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SpinnerData spinnerData = (SpinnerData) parentView.getSelectedItem();
                sCategory = spinnerData.getSl();
                categoryPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        spinnerServiceCenter.setTitle("Select ServicCenter");
        ArrayAdapter<SpinnerData> serviceCenterArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, MyApplication.serviceCenterList);
        serviceCenterArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down vieww
        spinnerServiceCenter.setAdapter(serviceCenterArrayAdapter);

        spinnerServiceCenter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                SpinnerData spinnerData = (SpinnerData) parentView.getSelectedItem();
                sServiceCenter = spinnerData.getSl();
                serviceCenterPos = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Restores the remembered positions; with the initial value 0, each spinner starts on its
        // first entry.
        spinnerCustomer.setSelection(customerPos);
        spinnerCategory.setSelection(categoryPos);
        spinnerServiceCenter.setSelection(serviceCenterPos);


        //alert dialog
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this,R.style.CustomDialog);
        mBuilder.setView(dialogView);
        mBuilder.setCancelable(true);
        final AlertDialog dialog = mBuilder.create();
        // Back still closes the dialog because setCancelable is true, but a touch outside does
        // not; in neither case does a fetch follow.
        dialog.setCanceledOnTouchOutside(false);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before refetching; the request reads the current filter fields when it
                // is sent.
                dialog.dismiss();
                fetchDataFromServer();
            }
        });

        dialog.show();

        // Sizes the dialog window to 90% of screen width and 80% of screen height, truncated to
        // whole pixels; for example, a 1080 x 2400 px display gives 972 x 1920 px.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (w * 0.9f);
        layoutParams.height = (int) (h * 0.80f);

        dialog.getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onResume() {
        super.onResume();
        fetchDataFromServer();
    }
}
