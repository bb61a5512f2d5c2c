/*
 * Shows a connecting screen for an already registered device and lets Handler messages drive every
 * state change. Each connection method and the SADP timeout report as message codes, and the
 * handler's switch decides what follows. A success stores connected=true and enables the button to
 * the web login. A TUTK or Zenvivio failure stores connected=false and replaces this screen with
 * the failure screen.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.connect.ZenvivioConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.connect.TutkConnect;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.view.DotLoadingTextView;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToastUtil;
import com.jalvora.h304.utils.ToolUtils;
import com.socks.library.KLog;

import java.lang.ref.WeakReference;

/**
 * Connects to a registered device: over SADP on a local network, falling back to Zenvivio after 3 s,
 * or Zenvivio directly on mobile data.
 */
public class HSH304ShareConnectActivity extends HSHDeviceGuideBaseActivity {

    private ImageView ivConnect;
    private TextView tvConnect;
    private Button btnNext;
    private DotLoadingTextView tvDot;
    /**
     * Delay before the posted SADP timeout message is handled.
     */
    private static final long delayMillis= 3 * 1000;
    /**
     * Once true, this screen's later 1001 timeout is ignored and no Zenvivio fallback occurs.
     */
    private boolean isSadpSearched = false;
    /**
     * Static, so its value is shared by every instance of this screen; in this file it is only
     * cleared on TUTK success.
     */
    private static boolean isTutkRunning;
    /**
     * Only this screen's first 2001 failure shows the failure screen.
     */
    private boolean isTutkFailed;
    /**
     * Created with the activity and set to null in onDestroy after its pending messages are
     * removed.
     */
    private MessageHandler handler = new MessageHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdevice_connect);
        setCenterTitle(getString(R.string.search_device));
        initView();
        initData();
    }

    private void initView() {
        ivConnect = findViewById(R.id.iv_connect);
        tvConnect = (TextView) findViewById(R.id.tv_connect);
        tvConnect.setText(R.string.connect_on);
        tvDot = findViewById(R.id.tv_dot);
        btnNext = findViewById(R.id.btn_next);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLoginActivity();
            }
        });
    }

    private void initData(){
        ivConnect.setImageResource(R.mipmap.d_sca_suc);
        tvDot.startLoading();
        // Mobile data goes straight to Zenvivio, as a local SADP search is pointless off the LAN.
        if (ToolUtils.isMoblieNetwork(this)){
            startZenvivioConnect();
        }else {
            startSadpConnect();
        }
    }

    private void startSadpConnect(){

        // With no stored serial number nothing is searched and no timeout is posted, so no
        // fallback follows and the dots keep loading.
        if(TextUtils.isEmpty((String)SharedPreferencesUtil.getH304Param(this, "h304SerialNum", ""))){//没连接设备注册
            return;
        }

        SadpConnect.getInstance().searchDeviceBySadp(this, handler);
        // Posted right after the search starts; if the success case runs first it sets
        // isSadpSearched, and this message then does nothing.
        handler.sendEmptyMessageDelayed(FileConstants.SADP_SEARCH_FAIL,delayMillis);
    }

    private void startZenvivioConnect(){
        // With no stored uuid no Zenvivio attempt is made.
        if(TextUtils.isEmpty((String)SharedPreferencesUtil.getH304Param(this,"uuid",""))){
            return;
        }
        // The handler is passed along; its switch holds the Zenvivio success and failure cases.
        ZenvivioConnect.startConnect(this,handler);
    }

    private void gotoLoginActivity(){
        // The login URL is the saved gateway plus a fixed path; with no saved gateway it is just
        // the path.
        String cloudUrl = (String)SharedPreferencesUtil.getH304Param(this, "saveGateway", "") + "/index.php?user/login";
        KLog.e("wh","===="+cloudUrl);
        // The URL is saved under webview_url rather than sent as an extra; only
        // isNeedConnect=false travels with the intent.
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "webview_url", cloudUrl);

        Intent intent = new Intent(HSH304ShareConnectActivity.this,WebViewActivity.class);
        // NEW_TASK with CLEAR_TASK makes the web view the root of a fresh task, so Back does not
        // return to these guide screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isNeedConnect",false);
        startActivity(intent);
    }

    private void stopLoading(){
        tvDot.stopLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tvDot.stopLoading();
        SadpConnect.getInstance().stopSadp();
        // Port mapping is stopped only while TUTK runs and the application flag says the H304
        // search has not finished.
        if (TutkConnect.isRunning() && !HSApplication.isH304SearchFinished){
            KLog.e("appdev","tutk正在运行");
            TutkConnect.stopPortMapping();
        }
        // Messages are removed before the reference is dropped, so a pending SADP timeout cannot
        // run after destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    /**
     * Static with a weak reference, so a delayed message does not keep a destroyed activity
     * reachable; messages handled after it is collected are ignored.
     */
    private static class MessageHandler extends Handler{
        private WeakReference<HSH304ShareConnectActivity> activity;

        public MessageHandler(HSH304ShareConnectActivity activity){
            this.activity = new WeakReference<HSH304ShareConnectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HSH304ShareConnectActivity connectActivity = activity.get();
            if(connectActivity!= null){
                switch (msg.what){
                    case FileConstants.SADP_SEARCH_SUCCESS :
                        // Set first so the pending timeout case returns early and no Zenvivio
                        // fallback starts.
                        connectActivity.isSadpSearched = true;
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
                        connectActivity.btnNext.setEnabled(true);
                        connectActivity.tvConnect.setText(R.string.connected_success);
                        connectActivity.stopLoading();
                        break;

                    // SADP timeout: stops SADP and falls back to Zenvivio.
                    case FileConstants.SADP_SEARCH_FAIL :
                        if (connectActivity.isSadpSearched){
                            return;
                        }

                        connectActivity.isSadpSearched = false;
                        SadpConnect.getInstance().stopSadp();
                        connectActivity.startZenvivioConnect();
                        break;

                    case FileConstants.TUTK_SEARCH_SUCCESS:
                        isTutkRunning = false;
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected",true);
                        connectActivity.stopLoading();
                        connectActivity.btnNext.setEnabled(true);
                        connectActivity.tvConnect.setText(R.string.connected_success);
                        break;

                    case FileConstants.TUTK_SEARCH_FAIL:
                        if (connectActivity.isTutkFailed){
                            return;
                        }

                        // Marked before the isFinishing check, so a repeated failure message is
                        // ignored even if the first one found the screen finishing.
                        connectActivity.isTutkFailed = true;

                        if(connectActivity.isFinishing()){
                            return;
                        }
                        // Failure stores connected=false, shows a toast, opens the failure screen
                        // and finishes this one.
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected",false);
                        ToastUtil.showShortToast("设备tutk连接失败");
                        Intent intent = new Intent(connectActivity, HSConnectFailActivity.class);
                        connectActivity.startActivity(intent);
                        connectActivity.stopLoading();
                        connectActivity.finish();
                        break;

                    // Zenvivio success; 1497 is its failure.
                    case FileConstants.ZENVIVIO_SEARCH_SUCCESS:
                        connectActivity.stopLoading();
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected",true);
                        connectActivity.btnNext.setEnabled(true);
                        connectActivity.tvConnect.setText(R.string.connected_success);
                        break;

                    case FileConstants.ZENVIVIO_SEARCH_FAIL:
                        // Zenvivio failures have no flag of their own; after the first one calls
                        // finish, isFinishing makes any repeat return early.
                        if(connectActivity.isFinishing()){
                            return;
                        }
                        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
                        ToastUtil.showShortToast("设备orbweb连接失败");
                        Intent zenvivioIntent = new Intent(connectActivity, HSConnectFailActivity.class);
                        connectActivity.startActivity(zenvivioIntent);
                        connectActivity.stopLoading();
                        connectActivity.finish();
                        break;

                }
            }

        }
    }
}
