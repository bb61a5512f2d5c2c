/*
 * Decides on creation whether to show the saved device page or hand off to the add-device screen,
 * based on the saved webview_url preference. When a connection is needed it starts Zenvivio on
 * mobile data, or a SADP search with a delayed fallback otherwise. Connection results come back as
 * messages to MessageHandler, where the isFirst flag makes only the first outcome load the gateway
 * page or show the error layout. The base class's load callbacks switch between the loading, web
 * and error layouts. They consult the persisted isFirstSuccess flag, so once one page load has
 * succeeded, later loads show neither the loading nor the error screen. The top-right button opens
 * a popup whose delete action clears the saved connection, stops the heartbeat service and
 * Zenvivio, and returns to adding a device.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.connect.ZenvivioConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.connect.TutkConnect;
import com.jalvora.h304.constants.FileConstants;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.filesmodel.HeartbeatService;
import com.jalvora.h304.ui.core.base.WebViewBaseActivity;
import com.jalvora.h304.ui.view.DotLoadingTextView;
import com.jalvora.h304.utils.AndroidBug5497Workaround;
import com.jalvora.h304.utils.SharedPreferencesUtil;
import com.jalvora.h304.utils.ToastUtil;
import com.jalvora.h304.utils.ToolUtils;
import com.socks.library.KLog;

import java.lang.ref.WeakReference;

/**
 * Shows the device page in a web view after reaching the device. It tries SADP on a local network,
 * falls back to Zenvivio, and reports results through MessageHandler codes.
 */
public class WebViewActivity extends WebViewBaseActivity {


    public static final int DIALOG_BG_COLOR = Color.TRANSPARENT;

    private LinearLayout mLoadingLayout;
    private View mWebviewLayout;

    private TextView tvConnect;
    private DotLoadingTextView tvDot;

    private PopupWindow moreOperatePop;
    private View mFragmentLayout;
    /**
     * Defaults to true and is overridden by the "isNeedConnect" intent extra; false skips
     * connecting and loads the gateway page at once.
     */
    private boolean isNeedConnect = true;
    private LinearLayout errorLayout;
    private TextView tvLoadTip;
    private ImageView imgLoadTip;
    private TextView tvReload;
    private boolean hasFirstError;
    private TextView tvReadd;
    private Fragment currentFragment;
    /**
     * Set by a SADP success, so that the delayed SADP_SEARCH_FAIL timer does not also start
     * Zenvivio.
     */
    private boolean isSadpSearched = false;
    private boolean isTutkFailed = false;
    /**
     * Static, so the value is shared by every instance of this activity; it is reset on a Tutk
     * success.
     */
    private static boolean isTutkRunning = false;
    /**
     * How long the SADP search gets before message 1001 triggers the Zenvivio fallback.
     */
    private static final long delayMillis = 3 * 1000L;
    /**
     * Set to true in onCreate before initView starts a connection. Each result case clears it
     * except SADP_SEARCH_FAIL, which keeps it true so the Zenvivio result that follows is still
     * handled.
     */
    private boolean isFirst = false;
    /**
     * Created during field initialization so it already exists when initView hands it to the
     * connectors; onDestroy clears its queue and nulls it.
     */
    private MessageHandler handler = new MessageHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initBaseActivity();
        initWebView();
        initMorePopWindow();
        // Must precede initView, because initView can start the connection whose result messages
        // check this flag.
        isFirst = true;
        initView();
        AndroidBug5497Workaround.assistActivity(this);
    }

    private void initView() {
        mLoadingLayout = (LinearLayout) findViewById(R.id.load_layout);
        mWebviewLayout = findViewById(R.id.webview_layout);
        mFragmentLayout = findViewById(R.id.fl_content);

        tvConnect = (TextView) findViewById(R.id.tv_connect);
        tvDot = (DotLoadingTextView) findViewById(R.id.tv_dot);
        tvLoadTip = (TextView) findViewById(R.id.tv_load_tip);

        tvReload = (TextView) findViewById(R.id.btn_reconnect);
        tvReadd = (TextView) findViewById(R.id.btn_readd);
        currentFragment = new Fragment();

        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        imgLoadTip = (ImageView) findViewById(R.id.img_load_tip);

        //去除默认的背景
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imgLoadTip.setBackground(null);
        } else {
            imgLoadTip.setBackgroundDrawable(null);
        }
        setLeftBtn(R.mipmap.back_01, 0);
        setRightBtn(R.mipmap.listview_hl, 0);

        boolean isConnected = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "connected", false);
        String webviewUrl = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "webview_url", "");

        // No saved page URL means no device is set up; switchToAddDeviceFragment opens the add
        // screen and finishes this activity.
        if (TextUtils.isEmpty(webviewUrl)) {
            KLog.e("wh", "========isconnected");
            switchToAddDeviceFragment();
        } else {
            setCenterTitle("");
            mWebviewLayout.setVisibility(View.VISIBLE);
            mFragmentLayout.setVisibility(View.GONE);
            Intent intent = getIntent();
            if (intent != null) {
                isNeedConnect = intent.getBooleanExtra("isNeedConnect", true);
            }
            if (isNeedConnect) {
                tvDot.startLoading();
                // On mobile data the device is reached through Zenvivio. Otherwise SADP is tried
                // first on the local network.
                if (ToolUtils.isMoblieNetwork(this)) {
                    startZenvivioConnect();
                } else {
                    startSadpConnect();
                }
            } else {
                // Loading the gateway directly assumes the caller has already reached the device,
                // so the connected flag is set without any search.
                gotoLogin();
                SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
            }

        }
        tvReadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() inside the switch does not stop this handler, so the saved state is
                // still reset afterwards.
                switchToAddDeviceFragment();
                resetConnectParmets();
            }
        });
        tvReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadStart is skipped once isFirstSuccess is set. Clearing hasFirstError lets a
                // clean reload mark the first success in loadFinish.
                loadStart();
                hasFirstError = false;
                String url = (String) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "webview_url", "");
                loadUrl(url);
            }
        });
    }

    /**
     * 开启sadp搜索
     */
    private void startSadpConnect() {
        String h304SerialNum = (String) SharedPreferencesUtil.getH304Param(this, "h304SerialNum", "");
        // Without a saved serial number neither the search nor the fallback timer starts, so no
        // result message arrives and the loading dots keep running.
        if (!TextUtils.isEmpty(h304SerialNum)) {
            SadpConnect.getInstance().searchDeviceBySadp(this, handler);
            // Fallback timer: if no result has arrived after delayMillis, 1001 tries Zenvivio.
            handler.sendEmptyMessageDelayed(FileConstants.SADP_SEARCH_FAIL, delayMillis);
        }
    }

    /**
     * 开启orbweb连接
     */
    private void startZenvivioConnect() {
        String uuidNum = (String) SharedPreferencesUtil.getH304Param(this, "uuid", "");
        // Without a saved uuid, Zenvivio is not started, and no result message will arrive from it.
        if (!TextUtils.isEmpty(uuidNum)) {
            ZenvivioConnect.startConnect(this, handler);
        }
    }

    /**
     * 加载设备网关地址
     */
    private void gotoLogin() {
        String gateway = (String) SharedPreferencesUtil.getH304Param(this, "saveGateway", "");
        // The URL is also saved as webview_url, so reloads and the next launch use it; an empty
        // saved gateway yields just "/".
        String url = gateway + "/";
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "webview_url", url);
        loadUrl(url);
    }

    /**
     * 初始化更多弹出框
     */
    private void initMorePopWindow() {
        View layout = getLayoutInflater().inflate(R.layout.layout_pop_add_device_more, null);
        moreOperatePop = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView tvDetail = (TextView) layout.findViewById(R.id.device_info);
        View tvDelete = layout.findViewById(R.id.device_delete);
        tvDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeviceDetailActivity();
                moreOperatePop.dismiss();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved state is cleared first, and Zenvivio is then stopped on a background
                // thread, while the activity is already finishing.
                resetConnectParmets();
                stopHeartbeatService();
                switchToAddDeviceFragment();

                //关闭网络
                stopConnect();
                moreOperatePop.dismiss();
                clearWebViewCache();
            }
        });
        // Being focusable and outside-touchable with a background drawable lets a touch outside
        // the popup close it.
        moreOperatePop.setOutsideTouchable(true);
        moreOperatePop.setFocusable(true);
        moreOperatePop.setBackgroundDrawable(new ColorDrawable(DIALOG_BG_COLOR));
    }

    public void clearWebViewCache() {
        // createInstance prepares the cookie sync manager before all cookies of the app's web
        // views are removed.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * 重新连接设置，不connect，url置空
     */
    private void resetConnectParmets() {
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "webview_url", "");
    }

    /**
     * 切换到设备添加页面
     */
    private void switchToAddDeviceFragment() {
        mWebviewLayout.setVisibility(View.GONE);
        mFragmentLayout.setVisibility(View.VISIBLE);
        startActivity(new Intent(this, HSDeviceAddChooseActivity.class));
        finish();
    }

    @Override
    public void onTopBarClickRight() {
        // Anchors the popup just below the top bar's right button.
        moreOperatePop.showAsDropDown(getmRightBtn());
    }

    /**
     * 跳转设备详情
     */
    private void startDeviceDetailActivity() {
        startActivity(new Intent(this, HSDeviceDetailActivity.class));
    }

    /**
     * 停止心跳
     */
    private void stopHeartbeatService() {
        // The service is stopped only when the application holds a heartbeat service reference;
        // exceptions from stopService are logged and ignored.
        if (HSApplication.getheartbeatService() != null) {
            try {
                Intent intent = new Intent(this, HeartbeatService.class);
                stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopConnect() {
        // ZenvivioConnect.stopConnect runs on a new thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZenvivioConnect.stopConnect();
            }
        }).start();
    }


    /**
     * 切换Fragment
     *
     * @param targetFragment
     */
    private FragmentTransaction switchFragment(Fragment targetFragment) {
        // If the target is not yet added, it is added under its class name as tag, with the
        // current fragment hidden when there is one. Otherwise the current fragment is hidden and
        // the target shown. The transaction is returned uncommitted, so the caller must commit it.
        FragmentTransaction transaction = getSupportFragmentManager().
                beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        if (!targetFragment.isAdded()) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.add(R.id.fl_content, targetFragment, targetFragment.getClass().getName());
        } else {
            transaction
                    .hide(currentFragment)
                    .show(targetFragment);
        }

        currentFragment = targetFragment;
        return transaction;
    }

    @Override
    protected void loadNetError() {
        loadNoData(R.mipmap.net_abnormal);
    }

    @Override
    protected void loadStart() {
        // After the first successful load, later loads keep the current layout instead of showing
        // the loading screen.
        boolean isFirstSuccess = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "isFirstSuccess", false);
        if (isFirstSuccess) {
            return;
        }
        mLoadingLayout.setVisibility(View.VISIBLE);
        mWebviewLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        tvConnect.setText(getString(R.string.entering_device));
        tvDot.startLoading();
    }
    @Override
    protected void loadFinish(){
        mLoadingLayout.setVisibility(View.GONE);
        boolean isFirstSuccess = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "isFirstSuccess", false);
        // The error layout wins only while a load has failed and none has yet succeeded; otherwise
        // the web layout is shown.
        if (hasFirstError && !isFirstSuccess) {
            mWebviewLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        } else {
            errorLayout.setVisibility(View.GONE);
            mWebviewLayout.setVisibility(View.VISIBLE);
        }
        // A load that finishes without any earlier error marks the first success permanently in
        // preferences, which disables the error and loading screens from then on.
        if (!hasFirstError && !isFirstSuccess) {
            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "isFirstSuccess", true);
        }
    }

    private void loadNoData(int iconId) {
        if (!hasFirstError) {
            hasFirstError = true;
        }
        boolean isFirstSuccess = (boolean) SharedPreferencesUtil.getH304Param(HSApplication.getInstance(), "isFirstSuccess", false);
        KLog.e("wh", "hasFirstError=" + hasFirstError);
        KLog.e("wh", "isFirstSuccess=" + isFirstSuccess);
        // hasFirstError is always true by this point, so the check reduces to isFirstSuccess being
        // false.
        if (hasFirstError && !isFirstSuccess) {
            mLoadingLayout.setVisibility(View.GONE);
            KLog.e("wh", "errorLayout2");
            errorLayout.setVisibility(View.VISIBLE);
            imgLoadTip.setImageResource(iconId);
            tvLoadTip.setText(getString(R.string.unenter_device));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tvDot.stopLoading();
        // SADP is stopped even if it was never started.
        SadpConnect.getInstance().stopSadp();
        // Tutk port mapping is stopped only while Tutk is running and the application-wide search
        // has not finished.
        if (TutkConnect.isRunning() && !HSApplication.isH304SearchFinished) {
            KLog.e("lvjinhui","tutk正在运行");
            TutkConnect.stopPortMapping();
        }
        // Removing queued messages stops the pending 3-second SADP_SEARCH_FAIL from running
        // against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void stopLoading() {
    }

    private class MessageHandler extends Handler {
        private WeakReference<WebViewActivity> activity;

        public MessageHandler(WebViewActivity activity) {
            this.activity = new WeakReference<WebViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped.
            WebViewActivity webViewActivity = activity.get();
            if (webViewActivity != null) {
                switch (msg.what) {
                    // Setting isSadpSearched and clearing isFirst both make the pending fallback
                    // message do nothing.
                    case FileConstants.SADP_SEARCH_SUCCESS:
                        if (isFirst) {
                            isFirst = false;
                            isSadpSearched = true;
                            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
                            webViewActivity.stopLoading();
                            gotoLogin();
                        }
                        break;
                    // Example: SADP starts at 0 s and this message arrives at 3 s. If a SADP
                    // success came at 1.2 s, isFirst is already false and nothing happens.
                    // Otherwise SADP is stopped, Zenvivio is started, and isFirst stays true so
                    // the Zenvivio result is processed.
                    case FileConstants.SADP_SEARCH_FAIL:
                        if (isFirst) {
                            isFirst = true;
                            if (isSadpSearched) {
                                return;
                            }
                            // sadp搜索失败，调通p2p
                            isSadpSearched = false;
                            SadpConnect.getInstance().stopSadp();

                            webViewActivity.startZenvivioConnect();
                            isFirst = true;
                        }
                        break;
                    case FileConstants.ZENVIVIO_SEARCH_SUCCESS:
                        if (isFirst) {
                            isFirst = false;
                            webViewActivity.stopLoading();

                            gotoLogin();
                            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
                        }
                        break;
                    // The error layout is shown directly rather than through loadNoData, so
                    // hasFirstError is left unchanged.
                    case FileConstants.ZENVIVIO_SEARCH_FAIL:
                        if (isFirst) {
                            isFirst = false;
                            if (webViewActivity.isFinishing()) {
                                return;
                            }
                            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);

                            mLoadingLayout.setVisibility(View.GONE);
                            errorLayout.setVisibility(View.VISIBLE);
                            imgLoadTip.setImageResource(R.mipmap.net_abnormal);
                            tvLoadTip.setText(getString(R.string.unenter_device));

                            webViewActivity.stopLoading();
                        }
                        break;
                    // Handled the same way as a SADP success, and isTutkRunning is reset as well.
                    case FileConstants.TUTK_SEARCH_SUCCESS:
                        if (isFirst) {
                            isFirst = false;
                            isTutkRunning = false;
                            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", true);
                            webViewActivity.stopLoading();
                            gotoLogin();
                        }
                        break;
                    case FileConstants.TUTK_SEARCH_FAIL:
                        if (isFirst) {
                            // isFirst is cleared before the once-only check, so a repeated failure
                            // is ignored either way.
                            isFirst = false;
                            // The flag shows the Tutk failure toast only once per screen.
                            if (isTutkFailed) {
                                return;
                            }
                            isTutkFailed = true;
                            if (webViewActivity.isFinishing()) {
                                return;
                            }
                            // Unlike a Zenvivio failure, this clears the connected flag and shows
                            // a toast without switching to the error layout.
                            SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "connected", false);

                            ToastUtil.showShortToast(getString(R.string.device_connect_fail));
                            webViewActivity.stopLoading();
                        }
                        break;
                    default:
                        break;
                }

            }

        }
    }
}
