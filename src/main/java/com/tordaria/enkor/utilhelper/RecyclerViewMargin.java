/*
 * Item decoration that spaces grid items evenly. Every item gets a right and bottom margin, only
 * the first row gets a top margin and only the first column a left margin, so the gap between
 * neighbours is a single margin.
 */
package com.tordaria.enkor.utilhelper;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.IntRange;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewMargin extends RecyclerView.ItemDecoration{

    private int margin;

    private final int columns;

    public RecyclerViewMargin(@IntRange(from = 0) int margin,
                              @IntRange(from = 0) int columns) {
        this.margin = margin;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);

        outRect.right = margin;
        outRect.bottom = margin;

        // Example with columns = 2: positions 0 and 1 get a top margin, and positions 0, 2 and 4
        // get a left margin.
        if (itemPosition < columns) {
            outRect.top = margin;
        }

        if (itemPosition % columns == 0) {
            outRect.left = margin;
        }
    }
}
