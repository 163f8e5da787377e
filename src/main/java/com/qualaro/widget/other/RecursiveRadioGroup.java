/*
 * Gathers every RadioButton anywhere beneath itself once its layout has been inflated, and links
 * them so at most one stays checked. The listener is told the id of the newly checked button.
 * Buttons added after inflation are not gathered and are not part of the group.
 */
package com.qualaro.widget.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical radio group whose RadioButtons may sit at any depth inside it (from its layout):
 * checking one unchecks the others and reports its id.
 */
public class RecursiveRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RecursiveRadioGroup group, int checkedId);
    }

    private final List<RadioButton> buttons = new ArrayList<>();
    private OnCheckedChangeListener listener;

    public RecursiveRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after all children from the layout exist. collect starts at this view, which is a
        // ViewGroup, so it walks the whole subtree.
        collect(this);
    }

    private void collect(View view) {
        if (view instanceof RadioButton) {
            buttons.add((RadioButton) view);
            ((RadioButton) view).setOnCheckedChangeListener(this::onButtonChecked);
        } else if (view instanceof ViewGroup) {
            // Depth-first in child order, so buttons are listed in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void onButtonChecked(CompoundButton button, boolean checked) {
        // Unchecking the others re-enters this method with checked false, which returns here, so
        // only the newly checked button reaches the listener, once.
        if (!checked) return;
        for (RadioButton other : buttons) {
            if (other != button) other.setChecked(false);
        }
        if (listener != null) listener.onCheckedChanged(this, button.getId());
    }
}
