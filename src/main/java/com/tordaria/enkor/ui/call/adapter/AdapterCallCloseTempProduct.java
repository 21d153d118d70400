/*
 * Shows a list of temporary products as numbered rows and lets the user delete one after
 * confirming in a dialog. Pressing a row's delete button opens an alert, and "Yes" posts the row's
 * sl and the stored username to the delete endpoint. A success reply removes the row through
 * removeAt, and an error reply or a failed parse shows an error dialog. The progress spinner is
 * shared by every row and stays up from the moment a request is queued until either listener
 * dismisses it. The context must be an AppCompatActivity whose layout holds addNewBtn1 and
 * addNewBtn2.
 */
package com.tordaria.enkor.ui.call.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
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
import com.tordaria.enkor.ui.call.pojo.CallCloseTempProduct;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterCallCloseTempProduct extends RecyclerView.Adapter<AdapterCallCloseTempProduct.HolderCallCloseTempProduct>{

    Context context;
    /**
     * Read only in getParams, to supply the "eby" username sent with each delete.
     */
    DBController controller;
    ArrayList<CallCloseTempProduct> itemList;
    /**
     * Built once in the constructor as a dimmed spinner that cannot be cancelled, so the user
     * can't act while a delete is in flight.
     */
    private KProgressHUD hud;
    public AdapterCallCloseTempProduct(Context context, ArrayList<CallCloseTempProduct> itemList) {
        this.context = context;
        this.itemList = itemList;
        controller = new DBController(context);
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(false)
                .setDimAmount(0.5f);
    }

    @NonNull
    @Override
    public HolderCallCloseTempProduct onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Each row is built from item_temp_product and wrapped in a holder that looks up its views
        // once.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_temp_product,null);
        return new HolderCallCloseTempProduct(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull HolderCallCloseTempProduct rcv, final int position) {

        // Kept final so the click listener below can reach this row's sl after binding ends.
        final CallCloseTempProduct item = itemList.get(position);
        String brand= item.getBrand();
        String cnm= item.getCnm();
        String partcd= item.getPartcd();
        String qnty= item.getQnty();
        // Numbering is 1-based and tied to the adapter position, so rows at 0, 1 and 2 show 1, 2
        // and 3.
        rcv.count.setText(String.valueOf(position + 1));
        // Brand "A", cnm "B" and partcd "C1" are shown as "A B (C1)".
        rcv.title.setText(brand + " "+ cnm+" ("+partcd+")");
        rcv.date.setText("Quantity: "+qnty);
        // Clicking opens the confirm dialog, "Yes" calls deleteProduct, and a success reply calls
        // removeAt with the position captured at bind time.
        rcv.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertView alert = new AlertView("Delete Product", "Do you wan to delete this product from the list?", AlertStyle.DIALOG);
                alert.addAction(new AlertAction("Yes  Delete", AlertActionStyle.NEGATIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                            deleteProduct(item.getSl(), position);
                    }
                    // Shows the spinner, then queues a POST whose listeners each dismiss it before
                    // acting on the result.
                    private void deleteProduct(final String sl, final int position) {
                        hud.show();
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_DELETE_CALL_CLOSE_TEMPORARY_PRODUCT,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d("Response", response);
                                        hud.dismiss();
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // A false "error" flag counts as success; if the
                                            // "error" key is missing, getBoolean throws and the
                                            // catch below shows the parse message instead.
                                            if (!jsonObject.getBoolean("error")) {
                                                Toast.makeText(context,"Successfully Deleted", Toast.LENGTH_SHORT).show();
                                                // The list and the screen are changed only after the
                                                // server confirms the delete.
                                                removeAt(position);
                                            } else {
                                                // The server's "message" text is shown as given, and
                                                // the row stays in the list.
                                                ShowErrorDialog.showError(context,"Oops...", jsonObject.getString("message"));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            ShowErrorDialog.showError(context,"Oops...", e.getMessage());
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        hud.dismiss();
                                        // Network and HTTP failures land here, so the row is kept
                                        // and only the dialog is shown.
                                        ShowErrorDialog.showError(context,"Oops...", error.getMessage());
                                    }
                                }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> param = new HashMap<>();
                                param.put("sl",sl);
                                param.put("eby",controller.getPersonUsername());
                                return param;
                            }
                        };
                        // The request goes through the app-wide queue from RequestHandler rather
                        // than a queue owned by this adapter.
                        RequestHandler.getInstance(context).addToRequestQueue(stringRequest);
                    }
                }));
                // "No" has an empty handler, so the dialog closes and nothing is sent.
                alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                    }
                }));
                // The cast assumes the adapter was built with an AppCompatActivity as its context.
                alert.show((AppCompatActivity) context);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list, so changes made by removeAt show up here.
        return itemList.size();
    }

    /**
     * Holds the four row views found once at creation, so binding only sets their text and the
     * click listener.
     */
    public class HolderCallCloseTempProduct extends RecyclerView.ViewHolder{
        TextView count, title, date;
        ImageButton delBtn;
        public HolderCallCloseTempProduct(@NonNull View view) {
            super(view);
            count = view.findViewById(R.id.count);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            delBtn = view.findViewById(R.id.delBtn);
        }
    }

    /**
     * Takes the row out of the list, animates the removal, and rebinds every row from this
     * position on so their 1-based numbers shift down. With three rows, removing position 0
     * rebinds the other two, which then show 1 and 2.
     */
    public void removeAt(int position) {
        itemList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, itemList.size());
        // When the last row is gone, addNewBtn2 is hidden and addNewBtn1 is shown; this casts the
        // context to Activity and expects both ids in its layout.
        if(itemList.size()<1){
            ((Activity) context).findViewById(R.id.addNewBtn2).setVisibility(View.GONE);
            ((Activity) context).findViewById(R.id.addNewBtn1).setVisibility(View.VISIBLE);
        }
    }
}
