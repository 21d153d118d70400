/*
 * Shows a list of TempProduct rows in a RecyclerView and lets the user delete one on the server.
 * Each bound row shows its 1-based index, a brand, category and model title, and the order and
 * warranty dates. The row's delete button opens a confirmation dialog; choosing Yes posts the
 * row's sl to the delete endpoint through the shared request queue while a blocking spinner is
 * shown. A success reply removes the item locally through removeAt, which also swaps the add
 * buttons on the hosting ActivityTransfer once the list is empty. The Context passed in must be
 * that activity, because dialogs and button toggles cast it.
 */
package com.tordaria.enkor.ui.transfer.adapter;

import android.annotation.SuppressLint;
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
import com.tordaria.enkor.ui.transfer.ActivityTransfer;
import com.tordaria.enkor.ui.transfer.pojo.TempProduct;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.RequestHandler;
import com.tordaria.enkor.utilhelper.ShowErrorDialog;
import com.tordaria.enkor.utilhelper.UrlConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterTempProduct extends RecyclerView.Adapter<AdapterTempProduct.HolderTempProduct>{

    Context c;
    /**
     * Same list object the caller passed in, so removals made by removeAt also shrink the caller's
     * list.
     */
    ArrayList<TempProduct> itemList;
    DBController controller;
    /**
     * Created once and reused for every delete. It cannot be cancelled and dims the screen by
     * half, so nothing else can be started until a reply or an error dismisses it.
     */
    private KProgressHUD hud;

    public AdapterTempProduct(Context c, ArrayList<TempProduct> itemList) {
        this.c = c;
        this.itemList = itemList;
        controller = new DBController(c);
        hud = KProgressHUD.create(c).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setDimAmount(0.5f);
    }

    @NonNull
    @Override
    public HolderTempProduct onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_temp_product,null);
        return new HolderTempProduct(itemView);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull HolderTempProduct holder, int position) {

        final TempProduct item = itemList.get(position);
        final String brndnm = item.getBrndnm();
        String catnm = item.getCatnm();
        String modelnm = item.getModelnm();
        String odt = item.getOdt();
        String wdt = item.getWdt();

        // The counter is position + 1, so the first row reads 1. After a removal, removeAt's range
        // change rebinds the later rows so their numbers close the gap.
        holder.count.setText(String.valueOf(position+1));
        holder.title.setText(brndnm+" "+catnm+" (" +modelnm+")");
        holder.date.setText("Order:"+odt+", Warranty:"+wdt);

        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertView alert = new AlertView("Delete Product", "Do you wan to delete this product from the list?", AlertStyle.DIALOG);
                alert.addAction(new AlertAction("Yes  Delete", AlertActionStyle.NEGATIVE, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {
                        // Uses the position captured when this row was bound. Because removeAt
                        // rebinds the rows after a removed one, their listeners are rebuilt with
                        // the shifted positions.
                        deleteProduct(item.getSl(),position);
                    }

                    private void deleteProduct(final String sl,final int pos) {

                        hud.show();

                        // Posts sl as a form field. The reply must be JSON with a boolean error
                        // flag, plus a message string when error is true.
                        StringRequest stringRequest = new StringRequest(Request.Method.POST, UrlConstants.URL_DELETE_TEMPORARY_PRODUCT, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("Response",response);
                                // Dismissed before parsing, so the spinner also goes away when the
                                // reply is not valid JSON and the catch shows the exception text
                                // instead.
                                hud.dismiss();

                                try {
                                    JSONObject object = new JSONObject(response);
                                    Boolean error  = object.getBoolean("error");
                                    if (!error){
                                        Toast.makeText(c, "Successfully Deleted", Toast.LENGTH_SHORT).show();
                                        // The local row is removed only after the server reports
                                        // no error, so a rejected delete leaves the list as it
                                        // was.
                                        removeAt(pos);
                                    }else {
                                        ShowErrorDialog.showError(c,"Oops...",object.getString("message"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ShowErrorDialog.showError(c,"Oops...",e.getMessage());
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a network or HTTP failure the list stays unchanged and the
                                // Volley error message is shown in a dialog.
                                hud.dismiss();
                                ShowErrorDialog.showError(c,"Oops...",error.getMessage());
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("sl",sl);
                                return params;
                            }
                        };

                        RequestHandler.getInstance(c).addToRequestQueue(stringRequest);
                    }
                }));
                alert.addAction(new AlertAction("No", AlertActionStyle.DEFAULT, new AlertActionListener() {
                    @Override
                    public void onActionClick(AlertAction action) {

                    }
                }));

                // The cast requires the adapter's context to be an AppCompatActivity. The No
                // action has an empty handler, so it only closes the dialog.
                alert.show((AppCompatActivity)c);
            }
        });
    }

    /**
     * Removes index i and animates the row out, then rebinds every row from i to the new end so
     * their counters and delete positions follow. For example, with 3 items and i = 0, the range
     * is (0, 2), so the two remaining rows are rebound and show 1 and 2. When the list becomes
     * empty, the activity hides addNewBtn2 and shows addNewBtn1.
     */
    public void removeAt(int i) {
        itemList.remove(i);
        notifyItemRemoved(i);
        notifyItemRangeChanged(i, itemList.size());
        if (itemList.size()<1){
            ((ActivityTransfer) c).addNewBtn2.setVisibility(View.GONE);
            ((ActivityTransfer) c).addNewBtn1.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /**
     * Looks up the row's views once from item_temp_product, so binding only sets text and
     * listeners.
     */
    public class HolderTempProduct extends RecyclerView.ViewHolder {

        TextView count, title,date;
        ImageButton delBtn;

        public HolderTempProduct(@NonNull View view) {
            super(view);
            count = view.findViewById(R.id.count);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            delBtn = view.findViewById(R.id.delBtn);
        }
    }
}
