/*
 * Shows the signed-in user's pending transfer items from the server, lets them pick a date and
 * submits the transfer. Each onResume calls fetchDataFromServer, which empties itemList and builds
 * a new AdapterTempProduct on that same list. It then posts the username through
 * getTemporaryProductList, and the list is only filled and attached to the RecyclerView once the
 * reply arrives. The add buttons open ActivityAddProduct, so returning here runs onResume again
 * and reloads the rows. Submit asks for confirmation, posts only the date and username, and closes
 * the screen after the server confirms.
 */
package com.tordaria.enkor.ui.transfer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.transfer.adapter.AdapterTempProduct;
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.ui.transfer.pojo.TempProduct;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.HelperFunctions;
import com.tordaria.enkor.utilhelper.RecyclerViewMargin;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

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

public class ActivityTransfer extends AppCompatActivity implements View.OnClickListener {

    /**
     * Supplies the username sent as "unm" with every request in this class.
     */
    DBController controller = new DBController(this);
    ImageButton backBtn, addBtn;
    private KProgressHUD hud;
    EditText date;
    /**
     * Refilled with today's date each time the picker opens, so the picker always starts on today
     * rather than on a date chosen earlier.
     */
    private int mYear, mMonth, mDay;
    public LinearLayout addNewBtn1, addNewBtn2;
    RecyclerView recyclerProject;
    TextView submitBtn;
    ProgressBar progressBar;

    /**
     * Filled only by getDistributorList, with a "Select" placeholder ahead of the server's
     * entries.
     */
    ArrayList<SpinnerData> distributorList = new ArrayList<>();
    /**
     * Shared by the adapter and the response handler: the adapter is built over this very
     * instance, so rows added in onResponse reach it without a new list being passed.
     */
    ArrayList<TempProduct> itemList = new ArrayList<>();
    AdapterTempProduct adapter;
    /**
     * Reassigned to a fresh object for every parsed row, so each list entry is a separate
     * TempProduct.
     */
    TempProduct p = new TempProduct();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        initElements();
        onClickElements();
    }


    private void initElements() {
        // Not cancellable, so the user cannot dismiss the spinner while a submit or distributor
        // request is running.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f);
        backBtn = findViewById(R.id.backBtn);
        date = findViewById(R.id.date);
        // The field starts with today's date, so submitting without opening the picker still sends
        // a date; the month text follows the device locale.
        String currentDate = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date());
        date.setText(currentDate);
        addNewBtn1 = findViewById(R.id.addNewBtn1);
        addNewBtn2 = findViewById(R.id.addNewBtn2);
        recyclerProject = findViewById(R.id.recyclerProject);
        submitBtn = findViewById(R.id.submitBtn);
        addBtn = findViewById(R.id.addBtn);
        progressBar = findViewById(R.id.progressBar);

        // Lets the list move with its parent's scrolling instead of scrolling on its own.
        recyclerProject.setNestedScrollingEnabled(false);
        recyclerProject.setLayoutManager(new LinearLayoutManager(ActivityTransfer.this));
        recyclerProject.setItemAnimator(new DefaultItemAnimator());
        RecyclerViewMargin decoration = new RecyclerViewMargin(0, 1);
        recyclerProject.addItemDecoration(decoration);
    }


    private void fetchDataFromServer() {
        // Emptied before the new adapter is built so the fresh adapter starts with no rows; the
        // same list is then filled by the response.
        itemList.clear();
        // The request is sent inside getTemporaryProductList before this assignment finishes, and
        // the reply is handled later, so adapter is already set when onResponse calls
        // notifyDataSetChanged on it.
        adapter = new AdapterTempProduct(this, getTemporaryProductList());
    }


    // Returns the list right away; it is filled when the server response arrives.
    private ArrayList<TempProduct> getTemporaryProductList() {
        // The spinner replaces the list until either listener runs; every response and error path
        // below sets both views back.
        progressBar.setVisibility(View.VISIBLE);
        recyclerProject.setVisibility(View.GONE);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_GET_TEMPORARY_LIST,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        // Cleared here too, so a reply to an earlier request replaces the rows instead of adding to them.
                        itemList.clear();
                        try {
                            JSONObject data = new JSONObject(response);
                            // A missing "error" key makes getBoolean throw, which lands in the
                            // catch below and shows the parser message.
                            if (!data.getBoolean("error")) {
                                JSONArray dstrbtr = data.getJSONArray("dstrbtr");
                                for (int i = 0; i < dstrbtr.length(); i++) {
                                    JSONObject jsonObject = dstrbtr.getJSONObject(i);

                                    p = new TempProduct();
                                    p.setSl(jsonObject.getString("sl"));
                                    p.setModelsl(jsonObject.getString("modelsl"));
                                    p.setModelnm(jsonObject.getString("modelnm"));
                                    p.setBrndsl(jsonObject.getString("brndsl"));
                                    p.setBrndnm(jsonObject.getString("brndnm"));
                                    p.setCatsl(jsonObject.getString("catsl"));
                                    p.setCatnm(jsonObject.getString("catnm"));
                                    p.setPcs(jsonObject.getString("pcs"));
                                    p.setOdt(jsonObject.getString("odt"));
                                    p.setWdt(jsonObject.getString("wdt"));

                                    itemList.add(p);
                                    // Runs once per parsed row; for a reply with three rows the
                                    // adapter is told three times, and the RecyclerView only shows
                                    // it once setAdapter runs after the loop.
                                    adapter.notifyDataSetChanged();
                                }

                                progressBar.setVisibility(View.GONE);
                                recyclerProject.setVisibility(View.VISIBLE);
                                // Attaches the adapter created by the most recent
                                // fetchDataFromServer, replacing any adapter from an earlier
                                // resume.
                                recyclerProject.setAdapter(adapter);



                                // Only switches from the first add button to the second; an empty
                                // reply leaves both buttons as they already were.
                                if (itemList.size()>0){
                                    addNewBtn1.setVisibility(View.GONE);
                                    addNewBtn2.setVisibility(View.VISIBLE);
                                }


                            } else {
                                progressBar.setVisibility(View.GONE);
                                recyclerProject.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            recyclerProject.setVisibility(View.VISIBLE);
                            Toast.makeText(ActivityTransfer.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        recyclerProject.setVisibility(View.VISIBLE);
                        Toast.makeText(ActivityTransfer.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The username is read when Volley builds the request body, not when the request
                // object is created.
                params.put("unm", controller.getPersonUsername());
                return params;
            }
        };

        // Queued asynchronously; control returns at once and the empty itemList is returned to the
        // caller.
        RequestHandler.getInstance(ActivityTransfer.this).addToRequestQueue(stringRequest);

        return itemList;
    }


    private void onClickElements() {
        backBtn.setOnClickListener(this);
        addNewBtn1.setOnClickListener(this);
        addNewBtn2.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        date.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and after every return from ActivityAddProduct, so products added
        // there appear on the list.
        fetchDataFromServer();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors apply to views this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Independent ifs compared by reference; a click matches only the one view it came from.
        if (v == backBtn) {
            onBackPressed();
        }

        if (v == date) {
            final Calendar c = Calendar.getInstance();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDay = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // DatePicker months are zero-based (0 to 11), and monthOfYear is passed to
                    // HelperFunctions.formatDate unchanged.
                    date.setText(HelperFunctions.formatDate(year, monthOfYear, dayOfMonth));
                }
            }, mYear, mMonth, mDay);
            datePickerDialog.show();
        }

        // The first add button, the second add button and addBtn all open the same product screen.
        if (v == addNewBtn1) {
            startActivity(new Intent(ActivityTransfer.this, ActivityAddProduct.class));
        }

        if (v == addNewBtn2) {
            startActivity(new Intent(ActivityTransfer.this, ActivityAddProduct.class));
        }

        if (v == addBtn) {
            startActivity(new Intent(ActivityTransfer.this, ActivityAddProduct.class));
        }


        if (v == submitBtn) {
            // The field is prefilled with today's date, so this is empty only if its text has been
            // cleared.
            final String sDate = date.getText().toString().trim();
            if (sDate.equals("")) {
                Toast.makeText(this, "Please select a date", Toast.LENGTH_SHORT).show();
            } else {
                AlertView alert = new AlertView("Submit Transfer", "Do you want to submit this transfer?", AlertStyle.DIALOG);
                alert.addAction(new AlertAction("Yes Transfer", AlertActionStyle.POSITIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                        // The HUD blocks the screen from the confirmation until either listener
                        // dismisses it.
                        hud.show();
                        StringRequest addTransfer = new StringRequest(Request.Method.POST, UrlConstants.URL_SUBMIT_TRANSFER,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("Response", response);
                                        // Dismissed before parsing so the HUD goes away on every
                                        // outcome, including a malformed reply.
                                        hud.dismiss();
                                        try {
                                            JSONObject data = new JSONObject(response);
                                            if (!data.getBoolean("error")) {
                                                AlertView alert = new AlertView("Submitted Successfully", "Transfer has been submitted successfully", AlertStyle.DIALOG);
                                                alert.addAction(new AlertAction("Ok", AlertActionStyle.DEFAULT, new AlertActionListener() {
                                                    @Override
                                                    public void onActionClick(AlertAction action) {
                                                        // Closing the screen only after the user
                                                        // acknowledges success keeps the confirmation
                                                        // visible.
                                                        finish();
                                                    }
                                                }));
                                                alert.show(ActivityTransfer.this);
                                            } else {
                                                // The server's "message" is shown here; if that key
                                                // is missing, getString throws and the catch shows
                                                // the parser message instead.
                                                ShowErrorDialog.showError(ActivityTransfer.this, "Oops...", data.getString("message"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ShowErrorDialog.showError(ActivityTransfer.this, "Oops...", e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();
                                        ShowErrorDialog.showError(ActivityTransfer.this, "Oops...", error.getMessage());
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                // sDate was captured when Submit was tapped, so a date picked
                                // while the confirmation is open is not sent. The listed items
                                // themselves are not sent, only the date and username.
                                params.put("dt", sDate);
                                params.put("unm", controller.getPersonUsername());
                                return params;
                            }
                        };

                        RequestHandler.getInstance(ActivityTransfer.this).addToRequestQueue(addTransfer);

                    }
                }));
                // No does nothing further in this code.
                alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {

                    }
                }));
                alert.show(this);

            }
        }
    }


    /**
     * Fills distributorList asynchronously and returns it immediately, like
     * getTemporaryProductList, with the HUD shown until a reply or error.
     */
    private ArrayList<SpinnerData> getDistributorList() {
        hud.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_GET_DISTRIBUTOR,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        distributorList.clear();
                        // The placeholder with an empty id always comes first; a reply with two
                        // distributors yields three entries, with "Select" at index 0.
                        distributorList.add(new SpinnerData("", "Select"));
                        hud.dismiss();
                        try {
                            JSONObject data = new JSONObject(response);
                            if (!data.getBoolean("error")) {
                                JSONArray dstrbtr = data.getJSONArray("dstrbtr");
                                for (int i = 0; i < dstrbtr.length(); i++) {
                                    JSONObject jsonObject = dstrbtr.getJSONObject(i);
                                    // Each entry pairs the server's "dsl" value as id with "dnm"
                                    // as the shown text.
                                    distributorList.add(new SpinnerData(jsonObject.getString("dsl"), jsonObject.getString("dnm")));
                                }
                            } else {
                                // On a server-reported error the list keeps only the placeholder.
                                Toast.makeText(ActivityTransfer.this, data.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityTransfer.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error leaves distributorList as it was before this request,
                        // since it is only cleared in the success listener.
                        hud.dismiss();
                        Toast.makeText(ActivityTransfer.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("unm", controller.getPersonUsername());
                return params;
            }
        };

        RequestHandler.getInstance(ActivityTransfer.this).addToRequestQueue(stringRequest);
        return distributorList;
    }


}
