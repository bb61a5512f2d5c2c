/*
 * Runs a SADP search for the device being set up and shows success or a retry state, depending on
 * whether a result arrives before the 3-second timeout. The search result and the delayed timeout
 * both arrive as messages to the anonymous handler. A success sets isSadpSearched, so the later
 * timeout does nothing. The button's label decides its action: retry opens the capture screen and
 * enter_skydrive opens the web login.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.view.DotLoadingTextView;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.socks.library.KLog;

public class HSHDeviceConnectActivity extends HSHDeviceGuideBaseActivity {

    private ImageView ivConnect;
    private TextView tvConnect;
    private Button btnNext;
    private DotLoadingTextView tvDot;
    private TextView tvSearchDeviceFail;
    private static final long delayMillis= 3 * 1000;
    private Boolean isSadpSearched = false;

    /**
     * Anonymous inner Handler, so it refers to this activity; onDestroy removes its messages and
     * drops the reference.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FileConstants.SADP_SEARCH_SUCCESS:
                    isSadpSearched = true;
                    tvConnect.setText(R.string.search_success);
                    tvDot.stopLoading();
                    btnNext.setEnabled(true);
                    btnNext.setTextColor(getResources().getColor(R.color.white));
                    break;
                case FileConstants.SADP_SEARCH_FAIL:
                    if (isSadpSearched) {
                        return;
                    }

                    // Timeout path: stops SADP and shows the failure text with a retry label,
                    // whose tap opens capture rather than searching again.
                    isSadpSearched = false;
                    SadpConnect.getInstance().stopSadp();
                    tvDot.stopLoading();
                    tvConnect.setText(getString(R.string.search_w100_fail));
                    btnNext.setEnabled(true);
                    btnNext.setText(R.string.retry);
                    tvSearchDeviceFail.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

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
        tvConnect = findViewById(R.id.tv_connect);
        tvDot = findViewById(R.id.tv_dot);
        btnNext = findViewById(R.id.btn_next);
        tvSearchDeviceFail = findViewById(R.id.search_fail_tip);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnNext.getText().equals(getString(R.string.retry))){
                    gotoCaptureActivity();
                }else  if(btnNext.getText().equals(getString(R.string.enter_skydrive))){
                    gotoLoginActivity();
                }
            }
        });
    }

    private void gotoCaptureActivity(){
        Intent intent = new Intent(HSHDeviceConnectActivity.this,HSCaptureActivity.class);
        startActivity(intent);
    }

    private void gotoLoginActivity(){
        // The login URL is built from the saved gateway and stored under webview_url; NEW_TASK
        // with CLEAR_TASK makes the web view the root of a new task.
        String cloudUrl = (String)SharedPreferencesUtil.getH304Param(this, "saveGateway", "") + "/index.php?user/login";
        KLog.e("wh","==="+cloudUrl);
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "webview_url", cloudUrl);

        Intent intent = new Intent(HSHDeviceConnectActivity.this,WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void initData(){
        ivConnect.setImageResource(R.mipmap.white_light_connecting);
        tvDot.startLoading();

        SadpConnect.getInstance().searchDeviceBySadp(this, handler);
        // Posted right after the search starts; SADP_SEARCH_SUCCESS must arrive within
        // delayMillis, or the failure state is shown.
        handler.sendEmptyMessageDelayed(FileConstants.SADP_SEARCH_FAIL,delayMillis);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tvDot.stopLoading();
        // The pending timeout is removed before the handler is nulled, so it cannot fire on a
        // destroyed screen.
        handler.removeCallbacksAndMessages(null);
        handler=null;
        SadpConnect.getInstance().stopSadp();
    }
}
