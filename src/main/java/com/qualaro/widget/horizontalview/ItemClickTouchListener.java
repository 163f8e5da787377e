/*
 * Watches touches passing through a RecyclerView and reports single taps with the child view under
 * the finger and its adapter position, without consuming any event. The gesture detector sees
 * every event, and the child is only reported when the detector signals a tap-up.
 */
package com.qualaro.widget.horizontalview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a single tap on a RecyclerView item with the item's view and adapter position.
 */
public class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClicked(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector detector;

    public ItemClickTouchListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes detector.onTouchEvent report the up event of a single tap
                // as handled; other gestures leave it false.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        boolean tapped = detector.onTouchEvent(e);
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (tapped && child != null && listener != null) {
            int position = rv.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) listener.onItemClicked(child, position);
        }
        // Never intercepts, so children and scrolling still receive every event; the tap report is
        // only a side effect.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
