/*
 * Shows a connection-failure screen titled with the search-device string, whose reconnect button
 * opens HSCaptureActivity to start the flow again.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvora.h304.R;

public class HSConnectFailActivity extends HSHDeviceGuideBaseActivity {
    private Button btnReconnet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_fail);
        setCenterTitle(getString(R.string.search_device));
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBottomProgress(0);
    }

    private void initView() {
        btnReconnet = findViewById(R.id.btn_reconnect);

        btnReconnet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoReconnect();
            }
        });
    }

    private void gotoReconnect() {
        // This activity is not finished first, so it stays in the back stack beneath the capture
        // screen.
        startActivity(new Intent(HSConnectFailActivity.this, HSCaptureActivity.class));
    }
}
