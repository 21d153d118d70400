/*
 * Lists service calls in a RecyclerView and, on a row tap, opens a details dialog whose action
 * buttons depend on the call's status code and on the person level stored in DBController. From
 * the details dialog the user can open an assign-technician dialog or a work-done dialog, or start
 * ActivityCallClose for the call. The assign and work-done dialogs check their inputs, send form
 * parameters as a Volley POST through RequestHandler, and remove the call from the list with
 * removeAt when the JSON reply has error set to false. One KProgressHUD spinner is shared by every
 * request: it is shown before a request is queued and dismissed in both the success and the error
 * callback. The context must be an Activity so the dialogs can be sized, and an ActivityCallList
 * for removeAt to work.
 */
package com.tordaria.enkor.ui.call.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.call.ActivityCallClose;
import com.tordaria.enkor.ui.call.ActivityCallList;
import com.tordaria.enkor.ui.call.pojo.Call;
import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.HelperFunctions;
import com.tordaria.enkor.utilhelper.ItemClickListener;
import com.tordaria.enkor.utilhelper.MyApplication;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.UrlConstants;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the list the caller passed in rather than a copy, so removeAt changes the same list the
 * hosting screen holds.
 */
public class AdapterCall extends RecyclerView.Adapter<AdapterCall.HolderCall> {

    ArrayList<Call> itemList;
    Context context;
    DBController controller;
    /**
     * Filled with today's date each time the assign dialog's date field is tapped, and used only
     * as the picker's starting date.
     */
    private int mYear, mMonth, mDay;
    /**
     * Built once per adapter and shared by all three request types. It is not cancellable and dims
     * the screen by half, so the user cannot tap elsewhere until a callback dismisses it.
     */
    private KProgressHUD hud;

    public AdapterCall(Context context, ArrayList<Call> itemList) {
        this.context = context;
        this.itemList = itemList;
        // The person level and username are read from this controller each time a dialog is built,
        // so they always reflect the currently stored user.
        controller = new DBController(context);
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setDimAmount(.5f);
    }

    @NonNull
    @Override
    public HolderCall onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null parent, the root layout_width and layout_height in item_call are not applied
        // as RecyclerView layout params.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call, null);
        return new HolderCall(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull HolderCall holder, @SuppressLint("RecyclerView") int position) {
        // The position and item captured here are the ones later passed to showDetails and then to
        // removeAt when a request succeeds.
        Call item = itemList.get(position);

        holder.callid.setText("Call ID: " + item.getCall_id());
        holder.customer.setText("Customer Name: " + item.getCust());
        holder.date.setText("Date: " + item.getAttdt());

        // Status codes "1" to "5" map to a label and a colour. Any other code leaves the label
        // empty.
        if (item.getStat().equals("1")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.assigned));
            holder.status.setText("Assigned");
        } else if (item.getStat().equals("2")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.processed));
            holder.status.setText("Processed");
        } else if (item.getStat().equals("3")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.pending));
            holder.status.setText("Pending");
        } else if (item.getStat().equals("4")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.done));
            holder.status.setText("Work Done");
        } else if (item.getStat().equals("5")) {
            holder.status.setTextColor(context.getResources().getColor(R.color.closed));
            holder.status.setText("Closed");
        } else {
            holder.status.setText("");
        }

        // A new listener replaces the old one on every bind, so a recycled holder always opens the
        // item it currently shows. The layoutPosition argument is ignored in favour of the
        // captured position.
        holder.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int layoutPosition) {
                showDetails(item, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Forwards clicks on the whole row to the listener that onBindViewHolder installs, passing the
     * holder's current layout position.
     */
    public class HolderCall extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView callid, customer, date, status;

        public ItemClickListener itemClickListener;

        public HolderCall(@NonNull View itemView) {
            super(itemView);
            callid = itemView.findViewById(R.id.callid);
            customer = itemView.findViewById(R.id.customer);
            date = itemView.findViewById(R.id.date);
            status = itemView.findViewById(R.id.status);
            itemView.setOnClickListener(this);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // Depends on setItemClickListener having run. onBindViewHolder sets it on every bind,
            // before the row can be clicked.
            this.itemClickListener.onItemClick(view, getLayoutPosition());
        }
    }

    /**
     * Fills a read-only details dialog from the call and shows only the action buttons allowed for
     * this status and person level. Each action closes this dialog before it opens the next step.
     */
    private void showDetails(Call item, int pos) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout.layout_call_details, null);

        TextView title = mView.findViewById(R.id.title);
        TextView closeBtn = mView.findViewById(R.id.closeBtn);
        TextView doneBtn = mView.findViewById(R.id.doneBtn);
        TextView assignBtn = mView.findViewById(R.id.assignBtn);
        TextView callCloseBtn = mView.findViewById(R.id.callCloseBtn);
        TextView callid = mView.findViewById(R.id.callid);
        TextView custnm = mView.findViewById(R.id.custnm);
        TextView custmob = mView.findViewById(R.id.custmob);
        TextView brand = mView.findViewById(R.id.brand);
        TextView category = mView.findViewById(R.id.category);
        TextView model = mView.findViewById(R.id.model);
        TextView attdt = mView.findViewById(R.id.attdt);
        TextView dldt = mView.findViewById(R.id.dldt);
        TextView srvs = mView.findViewById(R.id.srvs);
        TextView srvsper = mView.findViewById(R.id.srvsper);
        TextView remark = mView.findViewById(R.id.remark);
        TextView ppart = mView.findViewById(R.id.ppart);
        TextView prem = mView.findViewById(R.id.prem);
        TextView technm = mView.findViewById(R.id.technm);
        TextView techmob = mView.findViewById(R.id.techmob);
        TextView stat = mView.findViewById(R.id.stat);
        TextView close_date = mView.findViewById(R.id.close_date);
        LinearLayout close_date_layout = mView.findViewById(R.id.close_date_layout);
        LinearLayout pendingLayout = mView.findViewById(R.id.pendingLayout);
        LinearLayout techLayout = mView.findViewById(R.id.techLayout);

        // All three action buttons start hidden, and the checks below only ever make them visible,
        // so a button shows only when a rule allows it.
        doneBtn.setVisibility(View.GONE);
        assignBtn.setVisibility(View.GONE);
        callCloseBtn.setVisibility(View.GONE);

        // Action buttons depend on the call status and the user's level
        if (item.getStat().equals("1") && controller.getPersonLvl().equals("6")) {
            assignBtn.setVisibility(View.VISIBLE);
        }
        // Example: status "3" with level "6" shows only the close button. The same status with
        // level "7" shows only the done button. Status "1" with level "6" shows both assign and
        // close.
        if ((item.getStat().equals("1") || item.getStat().equals("3") || item.getStat().equals("4")) && controller.getPersonLvl().equals("6")) {
            callCloseBtn.setVisibility(View.VISIBLE);
        }
        if ((item.getStat().equals("2") || item.getStat().equals("3")) && controller.getPersonLvl().equals("7")) {
            doneBtn.setVisibility(View.VISIBLE);
        }

        // The close date row is made visible only for status "5". For other statuses it keeps the
        // visibility set in the layout.
        if (item.getStat().equals("5")) {
            close_date.setText(item.getClose_date());
            close_date_layout.setVisibility(View.VISIBLE);
        }

        callid.setText(item.getCall_id());
        custnm.setText(item.getCust());
        custmob.setText(item.getCust_cont());
        brand.setText(item.getBrand());
        category.setText(item.getCat());
        model.setText(item.getModel());
        attdt.setText(item.getAttdt());
        dldt.setText(item.getDedt());
        srvs.setText(item.getSrv_ct());
        srvsper.setText(item.getSrv_ct_cp());
        remark.setText(item.getRmk());

        // The pending-part section is keyed on the part name alone. An empty name hides it, even
        // if a part remark exists.
        if (!item.getP_nm().equals("")) {
            ppart.setText(item.getP_nm());
            prem.setText(item.getP_rem());
            pendingLayout.setVisibility(View.VISIBLE);
        } else {
            pendingLayout.setVisibility(View.GONE);
        }

        // The technician section is keyed on the technician's mobile number, not the name. An
        // empty mobile hides the name too.
        if (!item.getTech_mob().equals("")) {
            technm.setText(item.getTech_nm());
            techmob.setText(item.getTech_mob());
            techLayout.setVisibility(View.VISIBLE);
        } else {
            techLayout.setVisibility(View.GONE);
        }

        // Uses the same code-to-label mapping and colours as the list row, so the dialog and the
        // row always agree.
        if (item.getStat().equals("1")) {
            stat.setTextColor(context.getResources().getColor(R.color.assigned));
            stat.setText("Assigned");
        } else if (item.getStat().equals("2")) {
            stat.setTextColor(context.getResources().getColor(R.color.processed));
            stat.setText("Processed");
        } else if (item.getStat().equals("3")) {
            stat.setTextColor(context.getResources().getColor(R.color.pending));
            stat.setText("Pending");
        } else if (item.getStat().equals("4")) {
            stat.setTextColor(context.getResources().getColor(R.color.done));
            stat.setText("Work Done");
        } else if (item.getStat().equals("5")) {
            stat.setTextColor(context.getResources().getColor(R.color.closed));
            stat.setText("Closed");
        } else {
            stat.setText("");
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
        mBuilder.setView(mView);
        mBuilder.setCancelable(true);
        AlertDialog dialog = mBuilder.create();
        // The back button can still dismiss the dialog because it is cancelable, but taps outside
        // it are ignored.
        dialog.setCanceledOnTouchOutside(false);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        assignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The position from the row bind is passed on so that a successful assignment can
                // remove this row.
                showAssignDialog(item, pos);
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                workDoneDialog(item, pos);
            }
        });

        callCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The close screen receives only the call's sl under the "callsl" extra, not the
                // Call object, and this adapter does not remove the row on this path.
                Intent i = new Intent(context, ActivityCallClose.class);
                i.putExtra("callsl", item.getSl());
                context.startActivity(i);
            }
        });

        // The window size is set after show(). Example: on a 1080 by 2340 pixel screen the dialog
        // becomes 972 by 2106.
        dialog.show();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (width * .9f);
        layoutParams.height = (int) (height * .9f);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Removes a row and renumbers those after it. Example: with three items, removeAt(1) leaves
     * two, sends notifyItemRemoved(1), then notifyItemRangeChanged(1, 2).
     */
    public void removeAt(int position) {
        itemList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemList.size());
        // When the last call is removed, the recycler view on the hosting ActivityCallList is
        // hidden and its noData view is shown. This requires the context to be that activity.
        if (itemList.size() < 1) {
            ((ActivityCallList) context).recyclerProject.setVisibility(View.GONE);
            ((ActivityCallList) context).noData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects a date, a remark and a technician, then posts them with the call's id and sl. On
     * success the row is removed and the dialog closed. On failure the dialog stays open so the
     * user can correct the input and submit again.
     */
    private void showAssignDialog(Call item, int pos) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout.layout_assign_technician, null);

        TextView title = mView.findViewById(R.id.title);
        TextView closeBtn = mView.findViewById(R.id.closeBtn);
        TextView submitBtn = mView.findViewById(R.id.submitBtn);
        title.setText("Call ID: " + item.getCall_id());

        EditText date = mView.findViewById(R.id.date);
        EditText remark = mView.findViewById(R.id.remark);
        SearchableSpinner spinnerTechnician = mView.findViewById(R.id.spinnerTechnician);
        // Single-element holder so the spinner listener can update the selection
        final String[] sTechnician = {""};

        // The picker always opens on today's date, not on a date picked earlier. The chosen year,
        // zero-based month and day are passed straight to HelperFunctions.formatDate.
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR);
                mMonth = c.get(Calendar.MONTH);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        date.setText(HelperFunctions.formatDate(year, month, day));
                    }
                }, mYear, mMonth, mDay);
                datePickerDialog.show();
            }
        });

        spinnerTechnician.setTitle("Select Technician");
        ArrayList<SpinnerData> technicians = new ArrayList<SpinnerData>();
        // The placeholder entry has an empty sl. Selecting it, or never changing the selection,
        // leaves sTechnician empty, and submit rejects that.
        technicians.add(new SpinnerData("", "Select"));
        // Only level "6" users get technicians. For any other level the spinner holds just the
        // placeholder, so submit can never pass the technician check.
        if (controller.getPersonLvl().equals("6")) {
            if (MyApplication.technicianList.size() > 0) {
                for (SpinnerData data : MyApplication.technicianList) {
                    // Keeps only technicians from the shared MyApplication list whose data field
                    // equals the logged-in username. Entries with null data are skipped, and each
                    // match is copied into a new SpinnerData with just its sl and name.
                    if (data.getData() != null && data.getData().equals(controller.getPersonUsername())) {
                        technicians.add(new SpinnerData(data.getSl(), data.getName()));
                    }
                }
            }
        }
        // ArrayAdapter shows each entry by its toString(), so the label comes from SpinnerData's
        // own toString.
        ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(context, android.R.layout.simple_spinner_item, technicians);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTechnician.setAdapter(adapter);
        spinnerTechnician.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long val) {
                SpinnerData spinnerData = (SpinnerData) adapterView.getSelectedItem();
                // Stores the sl, not the name, because the sl is what the request sends as tecid.
                sTechnician[0] = spinnerData.getSl();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
        mBuilder.setView(mView);
        mBuilder.setCancelable(true);
        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fields are checked in order: date, then remark, then technician. Only the first
                // missing one is reported, and nothing is sent until all three are filled.
                String sDate = date.getText().toString().trim();
                String sRemark = remark.getText().toString().trim();
                if (sDate.equals("")) {
                    Toast.makeText(context, "Please select a date", Toast.LENGTH_SHORT).show();
                } else if (sRemark.equals("")) {
                    Toast.makeText(context, "Please enter a remark", Toast.LENGTH_SHORT).show();
                } else if (sTechnician[0].equals("")) {
                    Toast.makeText(context, "Please select a technician", Toast.LENGTH_SHORT).show();
                } else {
                    // The spinner is shown before the request is queued, and each callback path
                    // dismisses it, including the JSON-parse failure path.
                    hud.show();
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_ASSIGN_TECHNICIAN,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("Response", response);
                                    hud.dismiss();
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        // The reply must be a JSON object with a boolean "error".
                                        // A missing key or non-JSON text throws JSONException,
                                        // which is shown as a toast.
                                        if (!obj.getBoolean("error")) {
                                            Toast.makeText(context, "Submitted Successfully", Toast.LENGTH_SHORT).show();
                                            // Uses the position captured when the row was bound,
                                            // then closes the dialog after the row is gone.
                                            removeAt(pos);
                                            dialog.dismiss();
                                        } else {
                                            // On a server-side error the dialog stays open and the
                                            // server's "message" text is shown.
                                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("unm", controller.getPersonUsername());
                            params.put("dt", sDate);
                            params.put("rem", sRemark);
                            params.put("tecid", sTechnician[0]);
                            params.put("callid", item.getCall_id());
                            params.put("sl", item.getSl());
                            return params;
                        }
                    };
                    RequestHandler.getInstance(context).addToRequestQueue(stringRequest);
                }
            }
        });

        dialog.show();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (width * .9f);
        // The assign dialog is 80 percent of the screen height, while the details and work-done
        // dialogs use 90 percent. Example: 2340 pixels tall gives 1872.
        layoutParams.height = (int) (height * .8f);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Records work done on the call. An optional barcode check fetches warranty details, and
     * submit sends the remark together with whatever warranty details the last successful check
     * stored. A successful submit removes the row.
     */
    private void workDoneDialog(Call item, int pos) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = layoutInflater.inflate(R.layout.layout_word_done, null);

        TextView title = mView.findViewById(R.id.title);
        TextView closeBtn = mView.findViewById(R.id.closeBtn);
        TextView submitBtn = mView.findViewById(R.id.submitBtn);
        EditText remark = mView.findViewById(R.id.remark);
        EditText scanVal = mView.findViewById(R.id.scanVal);
        LinearLayout checkBtn = mView.findViewById(R.id.checkBtn);
        LinearLayout warrantyLayout = mView.findViewById(R.id.warrantyLayout);
        TextView stat = mView.findViewById(R.id.stat);
        TextView date = mView.findViewById(R.id.date);

        // Warranty details of the barcode check shown, sent with the work-done request; a failed check clears them
        final String[] finalDate = {""};
        final String[] finalType = {""};
        final String[] finalBarcode = {""};

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context, R.style.CustomDialog);
        mBuilder.setView(mView);
        mBuilder.setCancelable(true);
        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(false);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Posts the trimmed barcode to the warranty check URL. An empty field only shows a toast
        // and sends nothing.
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sBarcode = scanVal.getText().toString().trim();
                if (sBarcode.equals("")) {
                    Toast.makeText(context, "Enter barcode", Toast.LENGTH_SHORT).show();
                } else {
                    hud.show();
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_CHECK_WARRANTY,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("Response", response);
                                    hud.dismiss();
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        // On success the warranty type and date are shown, and the
                                        // three values, together with the barcode that was
                                        // checked, are kept for submit.
                                        if (!obj.getBoolean("error")) {
                                            stat.setText(obj.getString("wtyp"));
                                            date.setText(obj.getString("dt"));

                                            finalDate[0] = obj.getString("dt");
                                            finalType[0] = obj.getString("wtyp");
                                            finalBarcode[0] = sBarcode;

                                            warrantyLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            warrantyLayout.setVisibility(View.GONE);
                                            // The chained assignment sets all three values to the
                                            // empty string, so a failed check never leaves older
                                            // warranty details to be submitted.
                                            finalDate[0] = finalType[0] = finalBarcode[0] = "";
                                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("brcd", sBarcode);
                            return params;
                        }
                    };
                    RequestHandler.getInstance(context).addToRequestQueue(stringRequest);
                }
            }
        });

        // Only the remark is required here. If the barcode was never checked, brcd, wtyp and wdt
        // are sent as empty strings.
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sRemark = remark.getText().toString().trim();

                if (sRemark.equals("")) {
                    Toast.makeText(context, "Enter remark", Toast.LENGTH_SHORT).show();
                } else {
                    hud.show();
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_WORK_DONE,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.d("Response", response);
                                    hud.dismiss();
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        if (!obj.getBoolean("error")) {
                                            Toast.makeText(context, "Submitted Successfully", Toast.LENGTH_SHORT).show();
                                            removeAt(pos);
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(context, obj.getString("message"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hud.dismiss();
                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("unm", controller.getPersonUsername());
                            // The work date is today at the moment Volley builds the body: a
                            // two-digit day, the month name abbreviated in the device's default
                            // locale, and a four-digit year, joined by hyphens.
                            params.put("dt", new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(new Date()));
                            params.put("rem", sRemark);
                            // The technician id sent here is the logged-in username itself, not a
                            // choice from a list as in the assign dialog.
                            params.put("tecid", controller.getPersonUsername());
                            params.put("callid", item.getCall_id());
                            params.put("sl", item.getSl());
                            // These come from the last successful check, not from the current
                            // barcode field. Editing the field without pressing check again still
                            // sends the barcode that was checked earlier.
                            params.put("brcd", finalBarcode[0]);
                            params.put("wtyp", finalType[0]);
                            params.put("wdt", finalDate[0]);
                            return params;
                        }
                    };
                    RequestHandler.getInstance(context).addToRequestQueue(stringRequest);
                }
            }
        });

        dialog.show();
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = (int) (width * .9f);
        layoutParams.height = (int) (height * .9f);
        // Example: on a 1080 by 2340 pixel screen the work-done dialog is 972 by 2106 pixels, the
        // same as the details dialog.
        dialog.getWindow().setAttributes(layoutParams);
    }
}
