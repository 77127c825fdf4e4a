package com.evvatec.ahmedabadautometer.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvatec.ahmedabadautometer.R;
import com.evvatec.ahmedabadautometer.fragments.GPSTrackingFragment;
import com.evvatec.ahmedabadautometer.utils.Util;

/**
 * Yes/No question on the dialog_custom layout. Without a running trip it asks whether to exit,
 * and Yes finishes the activity. With a running GPS trip it asks whether to stop the trip: Yes
 * stops it and saves its fare, No leaves it running.
 */
public class ExitDialog extends Dialog implements View.OnClickListener {

    private Activity mActivity;
    private boolean isServiceOn;

    public ExitDialog(Activity activity) {
        this(activity, false);
    }

    /**
     * isServiceOn true means a GPS trip is running. HomeActivity clears pref_isServiceOn before
     * showing this dialog, so No sets it back; cancelling the dialog (Back) acts as No.
     */
    public ExitDialog(Activity activity, boolean isServiceOn) {
        super(activity);
        this.mActivity = activity;
        this.isServiceOn = isServiceOn;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);

        TextView txtDia = (TextView) findViewById(R.id.txt_dia);
        if (isServiceOn) {
            txtDia.setText("GPS tracking is running. Do you want to stop it?");
        } else {
            txtDia.setText("Do you want to exit?");
        }
        Button btnYes = (Button) findViewById(R.id.btn_yes);
        final Button btnNo = (Button) findViewById(R.id.btn_no);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onClick(btnNo);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                dismiss();
                if (isServiceOn) {
                    GPSTrackingFragment.doActionOnStop(v);
                } else {
                    mActivity.finish();
                }
                break;

            case R.id.btn_no:
                if (isServiceOn) {
                    Util.setPreferenceBoolean(mActivity, mActivity.getString(R.string.pref_isServiceOn), true);
                }
                dismiss();
                break;
        }
    }
}
