/*
 * Screen shown after an IP has been stored: it asks the device at the saved gateway for its info
 * and shows success or failure. A successful answer records the device version and serial number
 * and sets the "connected" flag, which HSDeviceAddChooseActivity reads. An inactive device or a
 * failed call clears that flag again. The next button acts on its current text: retry returns to
 * HSConfigureIPActivity, and enter_skydrive opens the login page in WebViewActivity. On failure,
 * links to manual search and QR capture also appear.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.bean.DeviceInfo;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.network.HSH304OKHttps;
import com.jalvora.h304.network.response.GsonResponseHandler;
import com.jalvora.h304.ui.view.DotLoadingTextView;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToastUtil;
import com.socks.library.KLog;

import java.util.HashMap;
import java.util.Map;

public class HSDeviceConnectByIpActivity extends HSHDeviceGuideBaseActivity {
    private ImageView ivConnect;
    private TextView tvConnect, tvSearchDeviceFail;
    private Button btnNext;
    private DotLoadingTextView tvDot;
    private RelativeLayout rlTips, rlOtherAdd;
    private TextView tvManualAdd, tvCaptureAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdevice_connect);
        initView();
        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();
        setBottomProgress(0);
    }

    private void initView() {
        ivConnect = findViewById(R.id.iv_connect);
        tvConnect = findViewById(R.id.tv_connect);
        tvDot = findViewById(R.id.tv_dot);
        btnNext = findViewById(R.id.btn_next);
        // Stays disabled until the request made in initData answers, so the button cannot be used
        // while loading.
        btnNext.setEnabled(false);
        tvSearchDeviceFail = findViewById(R.id.search_fail_tip);
        rlTips = findViewById(R.id.rl_tips);
        rlOtherAdd = findViewById(R.id.rl_other_add);
        tvManualAdd = findViewById(R.id.manual_search);
        tvCaptureAdd = findViewById(R.id.capture_search);

        ivConnect.setVisibility(View.GONE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action depends on the button's text, and any text other than these two makes
                // the tap do nothing.
                if (btnNext.getText().equals(getString(R.string.retry))) {
                    gotoConfigureIpActivity();
                } else if (btnNext.getText().equals(getString(R.string.enter_skydrive))) {
                    gotoLoginActivity();
                }

            }
        });

        tvManualAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HSDeviceConnectByIpActivity.this, HSH304ManualSearchDeviceActivity.class);
                startActivity(intent);
            }
        });

        tvCaptureAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HSDeviceConnectByIpActivity.this, HSCaptureActivity.class);
                startActivity(intent);
            }
        });

    }

    private void gotoLoginActivity() {
        String baseUrl = (String) SharedPreferencesUtil.getH304Param(HSDeviceConnectByIpActivity.this, "saveGateway", "");
        baseUrl = baseUrl + "/index.php?user/login";
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "webview_url", baseUrl);
        Intent intent = new Intent(HSDeviceConnectByIpActivity.this, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void gotoConfigureIpActivity() {
        Intent intent = new Intent(HSDeviceConnectByIpActivity.this, HSConfigureIPActivity.class);
        // CLEAR_TASK drops this screen and the guide screens before it, so the new IP form has
        // nothing behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void initData() {
        tvDot.startLoading();
        String baseUrl = (String) SharedPreferencesUtil.getH304Param(HSDeviceConnectByIpActivity.this, "saveGateway", "");
        // With no saved gateway nothing is requested, so the loading dots keep running and next
        // stays disabled.
        if (TextUtils.isEmpty(baseUrl)) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("action", "get_dev_info");
        // The query carries action=get_dev_info, and the URL is the saved gateway followed by
        // FileConstants.H304_GET_DEVICE_INFO.
        HSH304OKHttps.getInstance().get(HSDeviceConnectByIpActivity.this, baseUrl + FileConstants.H304_GET_DEVICE_INFO, params, new GsonResponseHandler<DeviceInfo>() {

            @Override
            public void onSuccess(int statusCode, DeviceInfo deviceInfo) {
                // A null body leaves the screen loading, with next still disabled.
                if (deviceInfo != null) {
                    // "connected" is set before the active check and cleared again below when the
                    // device reports active 0, so only an active device stays marked.
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304v", deviceInfo.getVersion());
                    SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304SerialNum", deviceInfo.getSerial_Number());
                    tvDot.stopLoading();
                    tvConnect.setText(R.string.search_success);
                    btnNext.setEnabled(true);
                    // An inactive device still shows the success text but offers retry instead of
                    // continuing.
                    if (deviceInfo.getActive() == 0) {
                        btnNext.setText(getString(R.string.retry));
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                // A failure clears "connected", switches the button to retry and shows the
                // alternative ways to add a device.
                SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                btnNext.setEnabled(true);
                KLog.e("wh", "error_msg =====" + error_msg.toString());
                ToastUtil.showShortToast("调用 获取设备 信息 接口失败");
                tvDot.stopLoading();
                tvConnect.setText(getString(R.string.add_device_fail));
                tvConnect.setTextColor(getResources().getColor(R.color.connect_fail_text));
                btnNext.setText(getString(R.string.retry));
                tvSearchDeviceFail.setVisibility(View.VISIBLE);
                rlTips.setVisibility(View.VISIBLE);
                rlOtherAdd.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dot animation when the screen is destroyed, including while the request is
        // still pending.
        tvDot.stopLoading();
    }
}
