/*
 * Fragment for the admin section that inflates fragment_admin without attaching it to the
 * container, leaving that to the fragment manager; it holds no state or logic.
 */
package com.tordaria.enkor.ui.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tordaria.enkor.R;

public class FragmentAdmin extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_admin, container, false);
    }
}
