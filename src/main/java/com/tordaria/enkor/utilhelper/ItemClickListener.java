/*
 * Callback for a tap on a list item, receiving the tapped view and its position.
 */
package com.tordaria.enkor.utilhelper;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
