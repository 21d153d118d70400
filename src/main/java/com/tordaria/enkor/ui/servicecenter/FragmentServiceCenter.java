/*
 * Supplies the service-center screen's view by inflating its layout without attaching it, leaving
 * attachment to the fragment manager.
 */
package com.tordaria.enkor.ui.servicecenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tordaria.enkor.R;

public class FragmentServiceCenter extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_center, container, false);
    }
}
