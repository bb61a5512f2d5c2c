/*
 * The layout is set and the base activity's top bar is set up and titled. Four text views are then
 * filled from the stored device parameters. Only the left top-bar button acts, and it closes the
 * screen.
 */
package com.jalvora.h304.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.core.base.BaseActivity;
import com.jalvora.h304.utils.SharedPreferencesUtil;

/**
 * Shows the stored model, firmware version, serial number and IP address of the added device.
 */
public class HSDeviceDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        initBaseActivity();
        setCenterTitle(R.string.device_detail);
        showParam(R.id.tv_device_model, "h304model");
        showParam(R.id.tv_device_version, "h304v");
        showParam(R.id.tv_device_serial, "h304SerialNum");
        showParam(R.id.tv_device_ip, "h304IpAddress");
    }

    /**
     * Reads with an empty-string default, so a key never stored shows blank; the cast needs the
     * value to have been stored as a String.
     */
    private void showParam(int viewId, String key) {
        ((TextView) findViewById(viewId)).setText((String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), key, ""));
    }

    @Override
    public void onTopBarClickLeft() {
        finish();
    }

    @Override
    public void onTopBarClickCenter() {
    }

    @Override
    public void onTopBarClickRight() {
    }

    @Override
    public void onTopBarClickRightSecond() {
    }
}
