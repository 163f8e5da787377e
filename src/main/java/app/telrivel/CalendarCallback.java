/*
 * Handles the answer to a zipcode delivery-calendar request. Success hides progress, sets the
 * panel to match host.panelVisible, marks the zipcode valid, may show a configured confirmation,
 * reveals the result frame and stores the calendar on the host. Error marks the zipcode invalid
 * and shows a message. Both paths reset the shared busy flag.
 */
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

class CalendarCallback implements ApiCallback<TelrivelApi.DeliveryCalendar> {
    final TelrivelHost host;
    final LinearLayout panel;
    final FrameLayout resultFrame;
    final EditText zipcodeField;
    /**
     * Set to false in a finally block on both paths, even when handling throws.
     */
    final AtomicReference busyFlag;

    CalendarCallback(TelrivelHost host, LinearLayout panel, FrameLayout resultFrame, EditText zipcodeField, AtomicReference busyFlag)
    {
        this.host = host;
        this.panel = panel;
        this.resultFrame = resultFrame;
        this.zipcodeField = zipcodeField;
        this.busyFlag = busyFlag;
    }

    @Override
    public void onSuccess(TelrivelApi.DeliveryCalendar deliveryCalendar) {
        try {
            host.hideProgress();

            if(host.panelVisible)
                panel.setVisibility(View.VISIBLE);
            else
                panel.setVisibility(View.GONE);

            host.zipcodeValid = true;

            String validZipMessage = AppUtils.getString("static_key_telrivel_zipcode_valid_message");

            // The dialog appears only when the configured text is non-empty.
            if(validZipMessage.length() > 0) {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.show(host.activity, "", AppUtils.getString("static_key_telrivel_zipcode_valid_message", host.context.getString(R.string.telrivel_valid_zipcode_message)));
            }

            resultFrame.setVisibility(View.VISIBLE);
            host.deliveryCalendar = deliveryCalendar;
            zipcodeField.clearFocus();
        }catch(Exception err){ err.printStackTrace(); }
        finally { busyFlag.set(false); }
    }

    @Override
    public void onError(String error) {
        try {
            host.hideProgress();
            zipcodeField.clearFocus();
            host.zipcodeValid = false;
            MessageDialog messageDialog = new MessageDialog();
            String m = AppUtils.getString("static_key_telrivel_zipcode_error_message");

            // A configured error text wins. Otherwise the "generic" marker becomes the built-in
            // long error, and any other value, such as a server message, is shown as is.
            if (m.length() == 0) {
                if (error.equals("generic")) {
                    m = host.context.getString(R.string.generic_long_error_message);
                } else {
                    m = error;
                }
            }

            messageDialog.show(host.activity, "", m);
        }catch(Exception err){ err.printStackTrace();}
        finally { busyFlag.set(false); }
    }
}
