/*
 * Builds the home screen's navigation grid from a list of menu items, each showing a title and
 * icon, and opens the screen that matches the item's serial number when it is tapped. The adapter
 * binds each row and hands its holder an ItemClickListener. The holder's own click handler
 * forwards taps to that listener. The listener parses the item's serial and switches on it to
 * start an activity or show a dialog. User details read from DBController at click time are passed
 * to the call-list screens.
 */
package com.tordaria.enkor.ui.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.irozon.alertview.AlertActionStyle;
import com.irozon.alertview.AlertStyle;
import com.irozon.alertview.AlertView;
import com.irozon.alertview.interfaces.AlertActionListener;
import com.irozon.alertview.objects.AlertAction;
import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.ActivityLogin;
import com.tordaria.enkor.ui.call.ActivityCallList;
import com.tordaria.enkor.ui.changepassword.ActivityChangePassword;
import com.tordaria.enkor.ui.home.pojo.GetSetMenu;
import com.tordaria.enkor.ui.scanproduct.ActivityScanProduct;
import com.tordaria.enkor.ui.transfer.ActivityTransfer;
import com.tordaria.enkor.utilhelper.DBController;
import com.tordaria.enkor.utilhelper.ItemClickListener;

import java.util.ArrayList;

public class AdapterMenu extends RecyclerView.Adapter<AdapterMenu.HolderMenu> {

    Context context;
    /**
     * Read on each tap, not at bind time, so the username and level sent as extras are the values
     * stored when the user taps.
     */
    DBController controller;
    ArrayList<GetSetMenu> itemList;

    /**
     * Keeps a reference to the caller's list rather than a copy, so changes made to it by the
     * caller show up only after the adapter is notified.
     */
    public AdapterMenu(Context context, ArrayList<GetSetMenu> itemList) {
        this.context = context;
        this.itemList = itemList;
        controller = new DBController(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow an item when the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so holders are pooled per
        // position rather than shared between rows.
        return position;
    }

    @NonNull
    @Override
    public HolderMenu onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null root means the layout params of the row's root element are not
        // taken from the parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_nav, null);
        return new HolderMenu(v);
    }

    @Override
    public void onBindViewHolder(@NonNull HolderMenu holder, int position) {
        // Captured as final so the click listener below acts on the item bound at this position,
        // not on the position it receives.
        final GetSetMenu item = itemList.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getLogo());

        // A fresh listener replaces the old one on every bind; its pos argument is ignored in
        // favour of the captured item.
        holder.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The serial must be a numeric string, or parseInt throws NumberFormatException at
                // tap time; serials with no case here, including 9, fall to the default dialog.
                switch (Integer.parseInt(item.getSl())) {
                    case 1:
                        // Logout asks for confirmation first; both this case and the default one
                        // cast context to AppCompatActivity, so the adapter must be built with
                        // such an activity.
                        AlertView alert = new AlertView("Logout (" + controller.getPersonUsername() + ")", "Are your sure you want to logout from this account?", AlertStyle.IOS);
                        alert.addAction(new AlertAction("Yes, Logout", AlertActionStyle.POSITIVE, new AlertActionListener() {
                            @Override
                            public void onActionClick(AlertAction action) {
                                // Logs out, opens the login screen and then finishes the host
                                // activity, so Back does not return to the signed-in screen.
                                controller.logout();
                                context.startActivity(new Intent(context, ActivityLogin.class));
                                Toast.makeText(context, "Logout Successfully", Toast.LENGTH_SHORT).show();
                                ((Activity) context).finish();
                            }
                        }));
                        alert.show((AppCompatActivity) context);
                        break;
                    case 2:
                        context.startActivity(new Intent(context, ActivityChangePassword.class));
                        break;
                    case 3:
                        context.startActivity(new Intent(context, ActivityTransfer.class));
                        break;
                    case 4:
                        // Cases 4 to 8 open the same call list with identical extras except title
                        // and callstat; callstat is passed as a string code and the filter flag is
                        // on.
                        Intent i = new Intent(context, ActivityCallList.class);
                        i.putExtra("unm", controller.getPersonUsername());
                        i.putExtra("ulvl", controller.getPersonLvl());
                        i.putExtra("title", "Assigned Calls");
                        i.putExtra("isFilterAvailable", true);
                        i.putExtra("callstat", "1");
                        context.startActivity(i);
                        break;
                    case 5:
                        Intent j = new Intent(context, ActivityCallList.class);
                        j.putExtra("unm", controller.getPersonUsername());
                        j.putExtra("ulvl", controller.getPersonLvl());
                        j.putExtra("title", "Processed Calls");
                        j.putExtra("isFilterAvailable", true);
                        j.putExtra("callstat", "2");
                        context.startActivity(j);
                        break;
                    case 6:
                        Intent k = new Intent(context, ActivityCallList.class);
                        k.putExtra("unm", controller.getPersonUsername());
                        k.putExtra("ulvl", controller.getPersonLvl());
                        k.putExtra("title", "Work Done");
                        k.putExtra("isFilterAvailable", true);
                        k.putExtra("callstat", "4");
                        context.startActivity(k);
                        break;
                    case 7:
                        Intent l = new Intent(context, ActivityCallList.class);
                        l.putExtra("unm", controller.getPersonUsername());
                        l.putExtra("ulvl", controller.getPersonLvl());
                        l.putExtra("title", "Closed Calls");
                        l.putExtra("isFilterAvailable", true);
                        l.putExtra("callstat", "5");
                        context.startActivity(l);
                        break;
                    case 8:
                        Intent m = new Intent(context, ActivityCallList.class);
                        m.putExtra("unm", controller.getPersonUsername());
                        m.putExtra("ulvl", controller.getPersonLvl());
                        m.putExtra("title", "Part Pending");
                        m.putExtra("isFilterAvailable", true);
                        m.putExtra("callstat", "3");
                        context.startActivity(m);
                        break;
                    case 10:
                        // Cases 10 and 11 differ from the block above only in turning
                        // isFilterAvailable off; case 10 sends callstat "2" under the title
                        // "Assigned Calls".
                        Intent a = new Intent(context, ActivityCallList.class);
                        a.putExtra("unm", controller.getPersonUsername());
                        a.putExtra("ulvl", controller.getPersonLvl());
                        a.putExtra("title", "Assigned Calls");
                        a.putExtra("isFilterAvailable", false);
                        a.putExtra("callstat", "2");
                        context.startActivity(a);
                        break;
                    case 11:
                        Intent b = new Intent(context, ActivityCallList.class);
                        b.putExtra("unm", controller.getPersonUsername());
                        b.putExtra("ulvl", controller.getPersonLvl());
                        b.putExtra("title", "Done Calls");
                        b.putExtra("isFilterAvailable", false);
                        b.putExtra("callstat", "4");
                        context.startActivity(b);
                        break;
                    case 12:
                        context.startActivity(new Intent(context, ActivityScanProduct.class));
                        break;
                    default:
                        // Any unmatched serial shows this dialog; its single action has an empty
                        // handler.
                        AlertView view = new AlertView("Coming Soon", "This feature will be available from next update", AlertStyle.DIALOG);
                        view.addAction(new AlertAction("Ok", AlertActionStyle.DEFAULT, new AlertActionListener() {
                            @Override
                            public void onActionClick(@NonNull AlertAction action) {
                            }
                        }));
                        view.show((AppCompatActivity) context);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it must agree with that list whenever
        // the view lays out.
        return itemList.size();
    }

    /**
     * Registers itself as the row's click handler and delegates to whatever listener the last bind
     * installed.
     */
    public class HolderMenu extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView icon;
        public ItemClickListener itemClickListener;
        public TextView title;

        public HolderMenu(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is always set in onBindViewHolder before a bound row can be tapped;
            // getLayoutPosition gives the row's current laid-out position.
            itemClickListener.onItemClick(v, getLayoutPosition());
        }

        public void setItemClickListener(ItemClickListener ic) {
            itemClickListener = ic;
        }
    }
}
