/*
 * Screen where the user types a device IP address, checks that it is reachable and, on success,
 * stores gateway URLs built from it before opening HSDeviceConnectByIpActivity. A text watcher and
 * a network-state broadcast receiver both decide whether the confirm button is enabled, so the
 * button needs both a well-formed IP and a connected network. Tapping confirm checks Wi-Fi through
 * HSWifiUtil, locks the inputs and starts a reachability check whose outcome comes back through
 * handleResult. The receiver is registered in onCreate and unregistered in onDestroy, so each
 * instance holds one registration for its lifetime.
 */
package com.jalvora.h304.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvora.h304.R;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.interfaces.NetChangeCallback;
import com.jalvora.h304.utils.DialogUtil;
import com.jalvora.h304.utils.HSIpUtil;
import com.jalvora.h304.utils.HSWifiUtil;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToastUtil;
import com.socks.library.KLog;

public class HSConfigureIPActivity extends HSHDeviceGuideBaseActivity implements HSIpUtil.PingIPInterface, NetChangeCallback {
    private EditText etInputIP;
    private Button btnConfirm;
    private ImageView imgDel;
    private NetworkConnectChangedReceiver mReceiver;
    /**
     * Passed as the second argument of HSIpUtil.isHIpReachable in gotoConnect.
     */
    private static final int TIME_INTERVAL = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_ip);
        // The receiver is registered before initView looks up the views. Its callbacks use
        // etInputIP and btnConfirm, which works because registered receivers are called on the
        // main thread after onCreate has returned.
        registerNetWorkReceiver();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBottomProgress(0);
    }

    private void initView() {
        etInputIP = findViewById(R.id.et_input_ip);
        btnConfirm = findViewById(R.id.btn_confirm);
        imgDel = findViewById(R.id.img_del);

        imgDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires afterTextChanged, which disables the confirm button
                // because an empty string fails the IP check.
                etInputIP.setText("");
                imgDel.setVisibility(View.GONE);
            }
        });

        etInputIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String ipAddress = etInputIP.getText().toString();
                // Re-evaluated on every edit: confirm is enabled only for a non-empty string that
                // HSIpUtil.isIP accepts, and every other edit disables it.
                if (!TextUtils.isEmpty(ipAddress) && HSIpUtil.isIP(ipAddress)) {
                    btnConfirm.setEnabled(true);
                } else {
                    btnConfirm.setEnabled(false);
                }

                // The delete icon uses the trimmed text, so input of only spaces hides it, while
                // the IP check above uses the untrimmed text.
                if (s.toString().trim().length() == 0) {
                    imgDel.setVisibility(View.GONE);
                } else {
                    imgDel.setVisibility(View.VISIBLE);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start another check. The dialog button,
                // handleResult, a later edit or a connected-network broadcast enables it again.
                btnConfirm.setEnabled(false);
                HSWifiUtil wifiUtil = new HSWifiUtil(getBaseContext());
                if (!wifiUtil.isConnectWifi()) {
                    showOpenWifiDialog();
                } else {
                    gotoConnect();
                }
            }
        });
    }

    private void showOpenWifiDialog() {
        DialogUtil.showOpenWifiDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the Wi-Fi prompt re-enables confirm so the user can try again after
                // turning Wi-Fi on.
                btnConfirm.setEnabled(true);
                dialog.dismiss();
            }
        });
    }

    /**
     * Locks or unlocks the whole form; imgDel only loses its clickability and stays visible.
     */
    private void setViewStatus(boolean enable) {
        etInputIP.setEnabled(enable);
        imgDel.setClickable(enable);
        btnConfirm.setEnabled(enable);
    }

    private void gotoConnect() {
        setViewStatus(false);
        // Takes the IP from the field as it is now. The PingIPHandler wraps this activity, so the
        // outcome arrives in handleResult.
        HSIpUtil.isHIpReachable(etInputIP.getText().toString(), TIME_INTERVAL, new HSIpUtil.PingIPHandler(HSConfigureIPActivity.this));
    }

    @Override
    public void handleResult(boolean result) {
        KLog.e("wh", "result is" + result);
        // On failure the field and delete icon are unlocked, but confirm stays disabled until the
        // text changes or a connected-network broadcast re-checks the IP.
        if (!result) {
            ToastUtil.showShortToast(getString(R.string.search_w100_fail));
            etInputIP.setEnabled(true);
            imgDel.setClickable(true);
        } else {
            // result is true here, so this re-enables the whole form before leaving the screen.
            setViewStatus(result);

            String ip = etInputIP.getText().toString();
            SharedPreferencesUtil.setH304Param(HSConfigureIPActivity.this, "h304IpAddress", ip);
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://" + ip + ":80");
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://" + ip + ":20443");
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "devSaveGateway", "http://" + ip + ":2080");
            // A global static that is set before the next screen starts.
            HSApplication.CONNECT_MODE = "sadp";
            startActivity(new Intent(HSConfigureIPActivity.this, HSDeviceConnectByIpActivity.class));
        }
    }

    @Override
    public void onTopBarClickLeft() {
        finish();
    }

    @Override
    public void onTopBarClickRight() {
        Intent intent = new Intent(HSConfigureIPActivity.this, WebViewActivity.class);
        // NEW_TASK combined with CLEAR_TASK clears the existing task, so back from the web view
        // does not return to this guide.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onChange(boolean isConnect) {
        // When the network comes up, the same IP test as the text watcher is applied again.
        // Whenever the network drops, confirm is disabled whatever the text is.
        if (isConnect) {
            String ipAddress = etInputIP.getText().toString();
            if (!TextUtils.isEmpty(ipAddress) && HSIpUtil.isIP(ipAddress)) {
                btnConfirm.setEnabled(true);
            }
        } else {
            btnConfirm.setEnabled(false);
        }
    }

    /**
     * Turns Wi-Fi network-state broadcasts into a connected or disconnected flag for the
     * NetChangeCallback given at construction.
     */
    class NetworkConnectChangedReceiver extends BroadcastReceiver {

        private NetChangeCallback netCallback;

        private NetworkConnectChangedReceiver(NetChangeCallback netCallback) {
            this.netCallback = netCallback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NETWORK_STATE_CHANGED_ACTION is acted on, and a broadcast without a NetworkInfo
            // extra is skipped.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    // 获取联网状态的NetworkInfo对象
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    // 获取的State对象则代表着连接成功与否等状态
                    NetworkInfo.State state = networkInfo.getState();
                    // 判断网络是否已经连接
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    KLog.e("wh", "isConnected:" + isConnected);
                    netCallback.onChange(isConnected);
                }
            }
        }
    }

    private void registerNetWorkReceiver() {
        mReceiver = new NetworkConnectChangedReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerNetWorkReceiver in onCreate; the receiver holds this activity as its
        // callback.
        unregisterReceiver(mReceiver);
    }
}
