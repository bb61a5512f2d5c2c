/*
 * Entry screen offering three ways to add a device: by typed IP, by QR capture or by manual Wi-Fi
 * search. On Android 6.0 and later, each choice first checks runtime permissions through
 * PermissionUtil and requests any that are missing instead of navigating; on older versions it
 * navigates directly. The IP and QR choices clear the stored "connected" flag before starting
 * their flows. The manual search instead reads that flag to refuse a second device, and it also
 * requires Wi-Fi. The screen also shows the installed version name.
 */
package com.jalvora.h304.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.view.CustomDialog;
import com.jalvora.h304.utils.FileUtil;
import com.jalvora.h304.utils.HSWifiUtil;
import com.jalvora.h304.utils.PermissionUtil;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToastUtil;

public class HSDeviceAddChooseActivity extends AppCompatActivity {

    private ImageView ivIPAdd, ivWlanAdd, ivQrcodeAdd;
    private TextView tvVersionCode;
    /**
     * The same request code is used for all three permission requests, so a result cannot tell
     * which choice asked.
     */
    private static final int PERMISSION_SCAN = 0X0115;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_add_choose);
        initView();
    }

    private void initView() {
        ivIPAdd = findViewById(R.id.iv_ip_add);
        ivWlanAdd = findViewById(R.id.iv_wlan_add);
        ivQrcodeAdd = findViewById(R.id.iv_qrcode_add);
        tvVersionCode = findViewById(R.id.tvVersionCode);
        PackageInfo packageInfo = FileUtil.getPackageInfo(this);

        // Shows the label, three spaces and "V" before the version name; a versionName of 1.2.0
        // gives the label followed by "   V1.2.0".
        tvVersionCode.setText(getString(R.string.app_version)+"   V"+packageInfo.versionName);
        ivIPAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23, so older devices skip the check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (PermissionUtil.hasPermission(HSDeviceAddChooseActivity.this, permissions)) {
                        // Clearing "connected" records that no device is attached yet;
                        // HSDeviceConnectByIpActivity sets it again after a successful device-info
                        // call.
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                        Intent intent = new Intent(HSDeviceAddChooseActivity.this, HSConfigureIPActivity.class);
                        startActivity(intent);
                    } else {
                        // The tap ends here, and this listener does not navigate after the
                        // request.
                        requestPermissions(permissions, PERMISSION_SCAN);
                    }
                } else {
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                    Intent intent = new Intent(HSDeviceAddChooseActivity.this, HSConfigureIPActivity.class);
                    startActivity(intent);
                }
            }
        });

        ivQrcodeAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The QR path also needs the camera, so a device that has granted only storage
                    // still gets the request.
                    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (PermissionUtil.hasPermission(HSDeviceAddChooseActivity.this, permissions)) {
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                        Intent intent = new Intent(HSDeviceAddChooseActivity.this, HSCaptureActivity.class);
                        startActivity(intent);
                    } else {
                        requestPermissions(permissions, PERMISSION_SCAN);
                    }
                } else {
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                    Intent intent = new Intent(HSDeviceAddChooseActivity.this, HSCaptureActivity.class);
                    startActivity(intent);
                }
            }
        });

        ivWlanAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (PermissionUtil.hasPermission(HSDeviceAddChooseActivity.this, permissions)) {
                        // Unlike the other two choices, this path leaves "connected" as it is,
                        // because h304ManualSearchClick reads it.
                        h304ManualSearchClick();
                    } else {
                        requestPermissions(permissions, PERMISSION_SCAN);
                    }
                } else {
                    h304ManualSearchClick();
                }
            }
        });
    }

    /**
     * 手动配网按钮点击事件
     */
    private void h304ManualSearchClick() {
        HSWifiUtil wifiUtil = new HSWifiUtil(this);
        // Wi-Fi is checked before the stored flag, so without Wi-Fi the settings prompt appears
        // even when a device is recorded.
        if (wifiUtil.isConnectWifi()) {
            if (!hasHDevice()) {
                startActivity(new Intent(HSDeviceAddChooseActivity.this, HSH304ManualSearchDeviceActivity.class));
            } else {
                // A recorded device blocks a new manual search, and the toast asks the user to
                // delete the current device first.
                ToastUtil.showLongToast(R.string.delete_current_device);
            }
        } else {
            showOpenWifiDialog();
        }
    }

    private void showOpenWifiDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(R.string.open_wifi_tip);
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.go_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system Wi-Fi settings page, then closes the prompt.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private boolean hasHDevice() {
        // Reads the "connected" flag written by the other screens and defaults to false when
        // nothing is stored yet. The cast expects the stored value to be a Boolean.
        boolean isHasDevice = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "connected", false);
        if (isHasDevice) {
            return true;
        } else {
            return false;
        }
    }
}
