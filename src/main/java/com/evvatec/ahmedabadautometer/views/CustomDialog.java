package com.evvatec.ahmedabadautometer.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evvatec.ahmedabadautometer.R;

/**
 * Yes/No question on the dialog_custom layout shown while GPS is off: Yes opens the location
 * source settings, No only closes the dialog.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    private Context mContext;

    /**
     * context must be an Activity, since Yes starts the settings screen from it.
     */
    public CustomDialog(Context context) {
        super(context);
        this.mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom);

        TextView txtDia = (TextView) findViewById(R.id.txt_dia);
        txtDia.setText("GPS is off. Do you want to turn it on in the location settings?");
        Button btnYes = (Button) findViewById(R.id.btn_yes);
        Button btnNo = (Button) findViewById(R.id.btn_no);
        btnYes.setOnClickListener(this);
        btnNo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_yes:
                dismiss();
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;

            case R.id.btn_no:
                dismiss();
                break;
        }
    }
}
