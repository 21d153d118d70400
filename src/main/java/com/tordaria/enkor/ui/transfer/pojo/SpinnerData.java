/*
 * One pick-list item: an id, the shown name and optional extra data, which the two-argument
 * constructor leaves null. toString returns the name, which is what an ArrayAdapter displays.
 */
package com.tordaria.enkor.ui.transfer.pojo;

public class SpinnerData {
    private String sl, name, data;

    public SpinnerData(String sl, String name) {
        this(sl, name, null);
    }

    public SpinnerData(String sl, String name, String data) {
        this.sl = sl;
        this.name = name;
        this.data = data;
    }

    public String getSl() {
        return sl;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return name;
    }
}
