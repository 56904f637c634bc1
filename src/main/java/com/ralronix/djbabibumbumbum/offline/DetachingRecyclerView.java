/*
 * A RecyclerView that, when detached from its window, swaps in a null adapter and asks
 * RecyclerView to remove and recycle the current item views, so a detached view stops holding its
 * adapter and children.
 */
package com.ralronix.djbabibumbumbum.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)  {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter and its existing views once the view leaves the window
        swapAdapter(null, true);
    }
}
