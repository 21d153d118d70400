/*
 * Shows a splash spinner, waits two seconds, and then checks connectivity. When online, it POSTs
 * to the filter-lists URL and rebuilds four shared MyApplication lists: categories, service
 * centers, customers and technicians. Each list starts with a "Select" entry. It then opens
 * ActivityHome if person "1" is stored locally, or ActivityLogin otherwise. When offline, or when
 * the server flags an error, the body fails to parse or the request fails, the spinner gives way
 * to a message panel. The reload button restarts the same sequence from initApp.
 */
package com.tordaria.enkor.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ybq.android.spinkit.SpinKitView;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.home.ActivityHome;
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.utilhelper.Connectivity;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.MyApplication;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplash extends AppCompatActivity implements View.OnClickListener {
    DBController controller = new DBController(this);
    SpinKitView progressBar;
    LinearLayout noInternet;
    /**
     * title and label hold the panel message, which switches between the no-network text and the
     * maintenance text depending on which failure occurred.
     */
    TextView reloadBtn, title, label;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initElements();
    }

    /**
     * initApp is called last because it and the delayed startApp use every view looked up here.
     */
    private void initElements(){
        progressBar = findViewById(R.id.progressBar);
        noInternet = findViewById(R.id.noInternet);
        title = findViewById(R.id.title);
        label = findViewById(R.id.label);
        reloadBtn = findViewById(R.id.reloadBtn);
        reloadBtn.setOnClickListener(this);
        initApp();
    }

    @SuppressLint("SetTextI18n")
    private void initApp(){
        title.setText("No Network Found");
        label.setText("Please check your network connection");
        progressBar.setVisibility(View.VISIBLE);
        noInternet.setVisibility(View.GONE);

        // A Handler built with no arguments posts to the current thread's looper, here the main
        // thread, so startApp runs there about 2000 ms later.
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        startApp();
                    }
                },2000);
    }

    @SuppressLint("SetTextI18n")
    public void startApp(){
        if (Connectivity.isConnected(this)){
            StringRequest stringRequest=new StringRequest(Request.Method.POST,
                    UrlConstants.URL_FILTER_LISTS,
                    new Response.Listener<String>() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onResponse( String response ) {
                            Log.d( "Response",response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (!jsonObject.getBoolean("error")){
                                    // The lists are cleared only once the reply parses and "error"
                                    // is false. This way a reload replaces entries instead of
                                    // appending duplicates, and a failed attempt leaves the
                                    // previous contents untouched.
                                    MyApplication.customerList.clear();
                                    MyApplication.categoryList.clear();
                                    MyApplication.serviceCenterList.clear();
                                    MyApplication.technicianList.clear();
                                    // Uses the value's string form to detect an empty array. Both
                                    // branches put the ("", "Select") entry first, so the list is
                                    // never empty: two categories give three entries, and no
                                    // categories give one.
                                    if (!jsonObject.getString("category_list").equals("[]")) {
                                        MyApplication.categoryList.add(new SpinnerData("", "Select"));
                                        JSONArray categoryArray = jsonObject.getJSONArray("category_list");
                                        for (int i = 0; i < categoryArray.length(); i++) {
                                            JSONObject categoryObject = categoryArray.getJSONObject(i);
                                            MyApplication.categoryList.add(new SpinnerData(categoryObject.getString("cat_sl"), categoryObject.getString("cat")));
                                        }
                                    }else{
                                        MyApplication.categoryList.add(new SpinnerData("", "Select"));
                                    }

                                    if (!jsonObject.getString("srvs_center_list").equals("[]")) {
                                        MyApplication.serviceCenterList.add(new SpinnerData("", "Select"));
                                        JSONArray serviceCenterArray = jsonObject.getJSONArray("srvs_center_list");
                                        for (int i = 0; i < serviceCenterArray.length(); i++) {
                                            JSONObject serviceCenterObject = serviceCenterArray.getJSONObject(i);
                                            // Service centers use their "mob" value as the id and
                                            // "nm" as the display text.
                                            MyApplication.serviceCenterList.add(new SpinnerData(serviceCenterObject.getString("mob"), serviceCenterObject.getString("nm")));
                                        }
                                    }else{
                                        MyApplication.serviceCenterList.add(new SpinnerData("", "Select"));
                                    }

                                    if (!jsonObject.getString("customer_list").equals("[]")) {
                                        MyApplication.customerList.add(new SpinnerData("", "Select"));
                                        JSONArray customerArray = jsonObject.getJSONArray("customer_list");
                                        for (int i = 0; i < customerArray.length(); i++) {
                                            JSONObject customerObject = customerArray.getJSONObject(i);
                                            // The display text joins name and contact, so nm "A"
                                            // with cont "123" becomes "A (123)"; the id is
                                            // "cst_sl".
                                            MyApplication.customerList.add(new SpinnerData(customerObject.getString("cst_sl"), customerObject.getString("nm") + " (" + customerObject.getString("cont") + ")"));
                                        }
                                    }else{
                                        MyApplication.customerList.add(new SpinnerData("", "Select"));
                                    }

                                    if (!jsonObject.getString("technisian_list").equals("[]")) {
                                        MyApplication.technicianList.add(new SpinnerData("", "Select"));
                                        JSONArray technicianArray = jsonObject.getJSONArray("technisian_list");
                                        for (int i = 0; i < technicianArray.length(); i++) {
                                            JSONObject technicianObject = technicianArray.getJSONObject(i);
                                            // Technicians use "mob" as the id, show "nm (mob)",
                                            // and pass "srvs" as the third SpinnerData argument,
                                            // unlike the other lists.
                                            MyApplication.technicianList.add(new SpinnerData(technicianObject.getString("mob"), technicianObject.getString("nm") + " (" + technicianObject.getString("mob") + ")", technicianObject.getString("srvs")));
                                        }
                                    }else{
                                        MyApplication.technicianList.add(new SpinnerData("", "Select"));
                                    }

                                    // Navigation happens only after all four lists are rebuilt, so
                                    // the next screen sees them filled; finish() removes the
                                    // splash from the back stack.
                                    if (controller.isPersonExists("1")){
                                        Intent intent = new Intent(ActivitySplash.this, ActivityHome.class);
                                        startActivity(intent);
                                        finish();
                                    }else{
                                        Intent intent = new Intent(ActivitySplash.this, ActivityLogin.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }else{
                                    // The server answered but set "error" to true; the maintenance
                                    // message replaces the text that initApp set.
                                    title.setText("Server Under Maintenance");
                                    label.setText("Please try again after some time");
                                    progressBar.setVisibility(View.GONE);
                                    noInternet.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A malformed body, a missing key or a wrongly typed value lands
                                // here and shows the same maintenance panel.
                                title.setText("Server Under Maintenance");
                                label.setText("Please try again after some time");
                                progressBar.setVisibility(View.GONE);
                                noInternet.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onErrorResponse( VolleyError error ) {
                            // Volley reports transport or HTTP failures here, and these also show
                            // the maintenance panel rather than the network message.
                            title.setText("Server Under Maintenance");
                            label.setText("Please try again after some time");
                            progressBar.setVisibility(View.GONE);
                            noInternet.setVisibility(View.VISIBLE);
                        }
                    }
            );
            RequestHandler.getInstance(ActivitySplash.this).addToRequestQueue( stringRequest);
        }else{
            // With no connection, the panel keeps the "No Network Found" text written by initApp.
            progressBar.setVisibility(View.GONE);
            noInternet.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so that inflation of this activity's views goes
        // through its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        // Reload reruns initApp, which resets the text, shows the spinner, and waits another two
        // seconds before trying again.
        if (v==reloadBtn){
            initApp();
        }
    }
}
