/*
 * A home-menu entry: an id string, a title and a drawable resource id, set once in the constructor
 * and exposed only by getters.
 */
package com.tordaria.enkor.ui.home.pojo;

public class GetSetMenu {
    private String sl, title;
    private int logo;

    public GetSetMenu(String sl, String title, int logo) {
        this.sl = sl;
        this.title = title;
        this.logo = logo;
    }

    public String getSl() {
        return sl;
    }

    public String getTitle() {
        return title;
    }

    public int getLogo() {
        return logo;
    }
}
