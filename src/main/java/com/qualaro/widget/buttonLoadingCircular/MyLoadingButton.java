/*
 * Builds a frame with a label, a progress circle and an icon stacked at its centre, and keeps
 * exactly one of them visible through show. A tap counts only while the label is shown: it
 * switches to the progress circle and then calls the listener. Further taps are ignored until a
 * caller returns the button to normal with showNormal, stopLoading or cancelLoading. showDone and
 * showError also leave the button unclickable.
 */
package com.qualaro.widget.buttonLoadingCircular;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualaro.utils.AppUtils;
import in.greenbee.R;

/**
 * A button that turns into a progress circle while its action runs, then shows a done or an
 * error icon. Tapping it in its normal state shows the progress and calls the listener.
 * Callers use two vocabularies for the same calls; each pair shares one body.
 */
public class MyLoadingButton extends FrameLayout {

    /** Implementers override either name; the button calls onMyButtonClick. */
    public interface MyButtonClickListener {
        /**
         * Either default can be overridden. The button calls this one, which falls back to
         * onLoginButtonClick; if neither is overridden, a tap only shows the progress.
         */
        default void onMyButtonClick() {
            onLoginButtonClick();
        }

        default void onLoginButtonClick() {
        }
    }

    private final TextView label;
    private final ProgressBar progress;
    private final ImageView icon;
    private Drawable doneIcon, errorIcon;
    private MyButtonClickListener listener;
    /**
     * Fade-in time used by show; left at 0, views appear at once.
     */
    private int animationDuration;
    /**
     * True while the label is shown; show keeps it in step with the visible view, and the click
     * handler reads it.
     */
    private boolean normal = true;

    public MyLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setTextColor(context.getColor(R.color.primary_text_color));
        label.setTextSize(16);
        label.setGravity(Gravity.CENTER);
        int size = AppUtils.dpToPx(32);
        progress = new ProgressBar(context);
        icon = new ImageView(context);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        addView(progress, new LayoutParams(size, size, Gravity.CENTER));
        addView(icon, new LayoutParams(size, size, Gravity.CENTER));
        setClickable(true);
        setOnClickListener(v -> {
            if (!normal) return;
            // Loading is shown before the listener runs, so a listener that at once calls showDone
            // or showError ends in that state rather than in progress.
            showLoading();
            if (listener != null) listener.onMyButtonClick();
        });
        // The button starts in its normal, clickable state.
        show(label);
    }

    public void setMyButtonClickListener(MyButtonClickListener listener) {
        this.listener = listener;
    }

    public MyLoadingButton setAnimationDuration(int millis) {
        this.animationDuration = millis;
        return this;
    }

    public MyLoadingButton setDoneIcon(Drawable drawable) {
        this.doneIcon = drawable;
        return this;
    }

    public MyLoadingButton setDoneImage(Drawable drawable) {
        return setDoneIcon(drawable);
    }

    public MyLoadingButton setErrorIcon(Drawable drawable) {
        this.errorIcon = drawable;
        return this;
    }

    public MyLoadingButton setErrorImage(Drawable drawable) {
        return setErrorIcon(drawable);
    }

    public MyLoadingButton setButtonText(String text) {
        label.setText(text);
        return this;
    }

    public MyLoadingButton setButtonLabel(String text) {
        return setButtonText(text);
    }

    public MyLoadingButton setButtonLabelColor(int color) {
        label.setTextColor(color);
        return this;
    }

    public MyLoadingButton setProgressColor(int color) {
        progress.setIndeterminateTintList(ColorStateList.valueOf(color));
        return this;
    }

    /** The fill of the button's shape. */
    public MyLoadingButton setBackgroundColorRes(int colorRes) {
        // Only a GradientDrawable background is recoloured; with any other background the call has
        // no effect.
        if (getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) getBackground()).setColor(getContext().getColor(colorRes));
        }
        return this;
    }

    public void showLoading() {
        show(progress);
    }

    public void showLoadingButton() {
        showLoading();
    }

    public void showDone() {
        // With no done icon set, the icon view shows nothing, but the button still leaves its
        // normal state.
        icon.setImageDrawable(doneIcon);
        show(icon);
    }

    public void showDoneButton() {
        showDone();
    }

    public void showError() {
        icon.setImageDrawable(errorIcon);
        show(icon);
    }

    public void showErrorButton() {
        showError();
    }

    public void showNormal() {
        show(label);
    }

    public void showNormalButton() {
        showNormal();
    }

    public void stopLoading() {
        showNormal();
    }

    public void cancelLoading() {
        stopLoading();
    }

    private void show(View shown) {
        normal = shown == label;
        for (View v : new View[]{label, progress, icon}) {
            v.setVisibility(v == shown ? VISIBLE : GONE);
        }
        // Each switch fades the newly shown view in from transparent over animationDuration.
        shown.setAlpha(0f);
        shown.animate().alpha(1f).setDuration(animationDuration);
    }
}
