package com.tordaria.enkor.utilhelper;

import android.app.Application;

import com.tordaria.enkor.ui.transfer.pojo.SpinnerData;

import java.util.ArrayList;

/**
 * The app's Application. Holds the pick lists that the splash screen loads.
 */
public class MyApplication extends Application {
    public static ArrayList<SpinnerData> customerList = new ArrayList<>();
    public static ArrayList<SpinnerData> categoryList = new ArrayList<>();
    public static ArrayList<SpinnerData> serviceCenterList = new ArrayList<>();
    public static ArrayList<SpinnerData> technicianList = new ArrayList<>();
}
