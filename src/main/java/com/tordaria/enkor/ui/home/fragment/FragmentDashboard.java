/*
 * Shows the signed-in user's name and username with call counts fetched from the server, revealing
 * count panels according to the stored user level. Views are looked up and panel visibility set
 * once when the view is created. fetchCount then runs on every resume and on each pull-to-refresh,
 * posting the username and level and filling the count fields from the JSON reply. The progress
 * bar is shown when a fetch starts and hidden on every response, parse-failure and error path.
 */
package com.tordaria.enkor.ui.home.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.enkor.R;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;
import com.pkmmte.view.CircularImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDashboard extends Fragment {

    /**
     * Four count labels; which ones are filled depends on the level, see the response handler.
     */
    TextView assigned, closed, processed, done;
    CircularImageView dp;
    DBController controller;
    private KProgressHUD hud;
    LinearLayout l1, l2;
    ProgressBar progress;
    SwipeRefreshLayout swipe_refresh;
    TextView uid;
    TextView unm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The HUD is built non-cancellable with half dimming; fetchCount only dismisses it.
        hud = KProgressHUD.create(getContext()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setDimAmount(0.5f);
        controller = new DBController(getContext());
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dp = view.findViewById(R.id.dp);
        unm = view.findViewById(R.id.unm);
        uid = view.findViewById(R.id.uid);
        // Name and username are read from local storage once per view creation, not on refresh.
        unm.setText(controller.getPersonName());
        uid.setText(controller.getPersonUsername());
        l1 = view.findViewById(R.id.l1);
        l2 = view.findViewById(R.id.l2);
        assigned = view.findViewById(R.id.assigned);
        closed = view.findViewById(R.id.closed);
        processed = view.findViewById(R.id.processed);
        done = view.findViewById(R.id.done);
        progress = view.findViewById(R.id.progress);
        // Both panels start hidden and each level check is an exact string match, so a level with
        // no match keeps both hidden; level "7" shows l1 only.
        l1.setVisibility(View.GONE);
        l2.setVisibility(View.GONE);
        if (controller.getPersonLvl().equals("-1")) {
            l1.setVisibility(View.VISIBLE);
            l2.setVisibility(View.VISIBLE);
        }
        if (controller.getPersonLvl().equals("6")) {
            l1.setVisibility(View.VISIBLE);
            l2.setVisibility(View.VISIBLE);
        }
        if (controller.getPersonLvl().equals("7")) {
            l1.setVisibility(View.VISIBLE);
            l2.setVisibility(View.GONE);
        }
        if (controller.getPersonLvl().equals("10")) {
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
        }
        swipe_refresh = view.findViewById(R.id.swipe_refresh);
        swipe_refresh.setColorSchemeResources(R.color.colorPrimary);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request is asynchronous, so the swipe spinner stops right away and the
                // progress bar marks the pending fetch instead.
                fetchCount();
                swipe_refresh.setRefreshing(false);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onViewCreated, so the views fetchCount touches are already bound;
        // counts refresh each time the fragment returns to the foreground.
        fetchCount();
    }

    private void fetchCount() {
        progress.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_DASHBOARD, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Response", response);
                hud.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply without an "error" key, or with missing count keys, throws
                    // JSONException and ends in the catch block, which also hides the progress
                    // bar.
                    if (!obj.getBoolean("error")) {
                        if (controller.getPersonLvl().equals("-1")) {
                            assigned.setText(obj.getString("assign"));
                            closed.setText(obj.getString("close"));
                            processed.setText(obj.getString("process"));
                            done.setText(obj.getString("work_done"));
                        }
                        if (controller.getPersonLvl().equals("7")) {
                            // For level "7" the labels are repurposed: "process" goes into
                            // assigned and "work_done" into closed, while processed and done are
                            // left as they were.
                            assigned.setText(obj.getString("process"));
                            closed.setText(obj.getString("work_done"));
                        }
                        if (controller.getPersonLvl().equals("6")) {
                            assigned.setText(obj.getString("assign"));
                            closed.setText(obj.getString("close"));
                            processed.setText(obj.getString("process"));
                            done.setText(obj.getString("work_done"));
                        }
                        progress.setVisibility(View.GONE);
                    } else {
                        progress.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progress.setVisibility(View.GONE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure the previous counts stay on screen.
                hud.dismiss();
                progress.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form parameters; the server picks the counts from the same username and
                // level used for the panels.
                Map<String, String> params = new HashMap<>();
                params.put("unm", controller.getPersonUsername());
                params.put("ulvl", controller.getPersonLvl());
                return params;
            }
        };
        // Queued on the shared RequestHandler queue; Volley delivers the listeners on the main
        // thread, so they may update views directly.
        RequestHandler.getInstance(getContext()).addToRequestQueue(stringRequest);
    }
}
