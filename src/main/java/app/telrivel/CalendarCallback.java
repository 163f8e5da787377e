package app.telrivel;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qualaro.utils.AppUtils;
import com.qualaro.widget.other.MessageDialog;

import in.greenbee.R;

import app.catalog.data.network.ApiCallback;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Applies the result of a delivery-options lookup for an entered zipcode to the host screen. It
 * clears the busy flag as the last step on both paths.
 */
class CalendarCallback implements ApiCallback<TelrivelApi.DeliveryCalendar> {
    final TelrivelHost fragment;
    final LinearLayout panel;
    final FrameLayout resultFrame;
    final EditText zipcodeField;
    final AtomicReference busyFlag;

    CalendarCallback(TelrivelHost fragment, LinearLayout l2, FrameLayout l3, EditText et, AtomicReference a)
    {
        this.fragment = fragment;
        this.panel = l2;
        this.resultFrame = l3;
        this.zipcodeField = et;
        this.busyFlag = a;
    }

    @Override
    public void onSuccess(TelrivelApi.DeliveryCalendar deliveryCalendar) {
        try {
            fragment.hideProgress();

            if(fragment.panelVisible)
                panel.setVisibility(View.VISIBLE);
            else
                panel.setVisibility(View.GONE);

            fragment.zipcodeValid = true;

            String validZipMessage = AppUtils.getString("static_key_telrivel_zipcode_valid_message");

            // Only a non-empty configured message turns on the dialog. The dialog text then falls
            // back to the built-in string.
            if(validZipMessage.length() > 0) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(fragment.activity, "", AppUtils.getString("static_key_telrivel_zipcode_valid_message", fragment.context.getString(R.string.telrivel_valid_zipcode_message)));
            }

            resultFrame.setVisibility(View.VISIBLE);
            // A successful lookup replaces any calendar stored by an earlier zipcode.
            fragment.deliveryCalendar = deliveryCalendar;
            zipcodeField.clearFocus();
        }catch(Exception err){ err.printStackTrace(); }
        finally { busyFlag.set(false); }
    }

    @Override
    public void onError(String error) {
        try {
            fragment.hideProgress();
            zipcodeField.clearFocus();
            fragment.zipcodeValid = false;
            MessageDialog messageDialog = new MessageDialog();
            String m = AppUtils.getString("static_key_telrivel_zipcode_error_message");

            // A configured error message overrides the server's text. Only the "generic" marker is
            // mapped to the built-in message.
            if (m.length() == 0) {
                if (error.equals("generic")) {
                    m = fragment.context.getString(R.string.generic_long_error_message);
                } else {
                    m = error;
                }
            }

            messageDialog.show(fragment.activity, "", m);
        }catch(Exception err){ err.printStackTrace();}
        finally { busyFlag.set(false); }
    }
}
