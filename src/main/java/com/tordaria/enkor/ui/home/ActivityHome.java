/*
 * Builds the home screen from the level stored by DBController. One chain of string comparisons
 * picks the role fragment and the level's menu entries. A single transaction places the dashboard
 * and that fragment, and the entries feed AdapterMenu in a two-column grid. attachBaseContext
 * wraps the context with ViewPump before onCreate runs.
 */
package com.tordaria.enkor.ui.home;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordaria.enkor.R;
import com.tordaria.enkor.ui.admin.FragmentAdmin;
import com.tordaria.enkor.ui.home.adapter.AdapterMenu;
import com.tordaria.enkor.ui.home.fragment.FragmentDashboard;
import com.tordaria.enkor.ui.home.pojo.GetSetMenu;
import com.tordaria.enkor.ui.servicecenter.FragmentServiceCenter;
import com.tordaria.enkor.ui.storekeeper.FragmentStoreKeeper;
import com.tordaria.enkor.ui.technician.FragmentTechnician;
import com.tordaria.enkor.utilhelper.DBController;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

/**
 * Home screen: the dashboard, the fragment of the stored user's level and that level's menu.
 */
public class ActivityHome extends AppCompatActivity {
    DBController controller = new DBController(this);
    RecyclerView recyclerMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The level is compared as a string through lvl.equals, so getPersonLvl must not return
        // null here.
        String lvl = controller.getPersonLvl();
        Fragment roleFragment = null;
        ArrayList<GetSetMenu> menuList = new ArrayList<>();
        // Levels -1 and 6 share the same five entries and differ only in the fragment; a level
        // other than -1, 6, 7 or 10 gets no role fragment and only the two common entries.
        if (lvl.equals("-1") || lvl.equals("6")) {
            roleFragment = lvl.equals("-1") ? new FragmentAdmin() : new FragmentServiceCenter();
            menuList.add(new GetSetMenu("4", "Assigned Calls", R.drawable.ic_assigned));
            menuList.add(new GetSetMenu("5", "Processed Calls", R.drawable.ic_processed));
            menuList.add(new GetSetMenu("6", "Work Done", R.drawable.ic_done));
            menuList.add(new GetSetMenu("7", "Closed Calls", R.drawable.ic_closed));
            menuList.add(new GetSetMenu("8", "Part Pending", R.drawable.ic_pending));
        } else if (lvl.equals("7")) {
            roleFragment = new FragmentTechnician();
            menuList.add(new GetSetMenu("10", "Assigned Calls", R.drawable.ic_assigned));
            menuList.add(new GetSetMenu("11", "Done Calls", R.drawable.ic_done));
        } else if (lvl.equals("10")) {
            roleFragment = new FragmentStoreKeeper();
            menuList.add(new GetSetMenu("3", "Transfer", R.drawable.ic_transfer));
            menuList.add(new GetSetMenu("12", "Scan Product", R.drawable.ic_scan));
        }
        // Appended for every level, so these two always end the grid.
        menuList.add(new GetSetMenu("2", "Change Password", R.drawable.ic_password));
        menuList.add(new GetSetMenu("1", "Logout", R.drawable.ic_logout));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.dashboard, new FragmentDashboard());
        // The dashboard is always placed; the role container is filled only when a level matched.
        if (roleFragment != null) {
            transaction.replace(R.id.role, roleFragment);
        }
        transaction.commit();

        recyclerMenu = findViewById(R.id.menu);
        // Two columns: level 7 gets four entries and so two rows.
        recyclerMenu.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerMenu.setAdapter(new AdapterMenu(this, menuList));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
}
