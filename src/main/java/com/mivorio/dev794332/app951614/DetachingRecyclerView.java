/*
 * Drops its adapter whenever the view leaves its window; the constructors just forward to
 * RecyclerView, so XML inflation behaves as usual.
 */
package com.mivorio.dev794332.app951614;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches its adapter when the view is detached
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views already shown, so they are released
        // along with the adapter.
        swapAdapter(null, true);
    }
}
