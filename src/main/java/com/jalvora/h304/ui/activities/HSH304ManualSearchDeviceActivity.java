/*
 * Looks for H304 or H202 devices on the local network by running SADP and NSD discovery together
 * for a fixed window, then lets the user go on with what was found. Both search callbacks add
 * SadpInfoBean entries to the shared infoList, one per serial number. NSD entries are filtered as
 * they arrive; SADP entries are pruned by deleteDevices when the timer fires. The timer task stops
 * both searches and switches the views to a success or failure state on the UI thread, and the
 * failure state offers IP entry and QR capture as alternatives.
 */
package com.jalvora.h304.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.bean.NsdInfoBean;
import com.jalvora.h304.bean.SadpInfoBean;
import com.jalvora.h304.connect.NsdConnect;
import com.jalvora.h304.connect.SadpConnect;
import com.jalvora.h304.ui.view.DotLoadingTextView;
import com.jalvora.h304.utils.ToolUtils;
import com.hikvision.sadp.DeviceFindCallBack;
import com.hikvision.sadp.SADP_DEVICE_INFO;
import com.socks.library.KLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HSH304ManualSearchDeviceActivity extends HSHDeviceGuideBaseActivity{
    private TextView tvConnect;
    private Button btnNext;
    private DotLoadingTextView tvDot;
    private ImageView ivConnect;
    private TextView tvSearchDeviceFail;
    private RelativeLayout rlTips;
    private RelativeLayout rlOtherAdd;
    private TextView tvIpAdd;
    private TextView tvCaptureAdd;
    /**
     * Synchronized because the search callbacks, the Timer thread and the click handler all read
     * or change it; it holds one entry per serial number and is handed whole to the next screen.
     */
    private List<SadpInfoBean> infoList = Collections.synchronizedList(new ArrayList<SadpInfoBean>());
    /**
     * Milliseconds both searches run before the timer task stops them and judges the result.
     */
    private final int SEARCH_TIME = 3000; // 搜索时长
    private NsdConnect nsdConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h304_manual_search);
        setCenterTitle(getString(R.string.search_device));
        initView();
        initData();
    }

    private void initView(){
        ivConnect = findViewById(R.id.iv_connect);
        tvConnect = findViewById(R.id.tv_connect);
        tvDot = findViewById(R.id.tv_dot);
        btnNext = findViewById(R.id.btn_next);
        tvSearchDeviceFail = findViewById(R.id.search_fail_tip);
        rlTips = findViewById(R.id.rl_tips);
        rlOtherAdd = findViewById(R.id.rl_other_add);
        tvIpAdd = findViewById(R.id.ip_search);
        tvCaptureAdd = findViewById(R.id.capture_search);

        // The label is the button's state: the failure state sets it to retry, and the retry
        // branch sets it back to next but keeps the button disabled until the next timer result
        // enables it.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnNext.getText().equals(getString(R.string.next))){
                    Intent intent = new Intent(HSH304ManualSearchDeviceActivity.this,HSH304ManualSearchChoiceActivity.class);
                    // The list goes as a Serializable extra under device_data for the choice
                    // screen.
                    intent.putExtra("device_data",(Serializable) infoList);
                    startActivity(intent);
                } else if (btnNext.getText().equals(getString(R.string.retry))){
                    btnNext.setEnabled(false);
                    btnNext.setTextColor(getResources().getColor(R.color.white));
                    btnNext.setText(R.string.next);
                    tvConnect.setText(R.string.searching_device);
                    tvConnect.setTextColor(getResources().getColor(R.color.h100_guide_text));
                    tvSearchDeviceFail.setVisibility(View.GONE);
                    rlTips.setVisibility(View.GONE);
                    ivConnect.setImageResource(R.mipmap.d_sca_suc);
                    rlOtherAdd.setVisibility(View.GONE);
                    // infoList is not cleared here; retry is only offered when pruning has already
                    // left it empty.
                    initData();
                }
            }
        });

        tvIpAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HSH304ManualSearchDeviceActivity.this, HSConfigureIPActivity.class);
                startActivity(intent);
            }
        });

        tvCaptureAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HSH304ManualSearchDeviceActivity.this,HSCaptureActivity.class);
                startActivity(intent);
            }
        });

        setBottomProgress(0);
    }

    private void initData(){

        // Starts the dots animation and then both discovery methods; their callbacks keep filling
        // infoList until the timer below stops them SEARCH_TIME ms later.
        tvDot.startLoading();
        SadpConnect.searchDeviceBySadp(new SadpSearchCallback());
        nsdConnect = NsdConnect.getInstance();
        nsdConnect.searchDeviceByNsd(this,new NsdSearchCallback());

        Timer timer = new Timer();
        // The task runs on the Timer's own thread, so every view change goes through
        // runOnUiThread, and it does nothing once the activity is finishing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isFinishing()){
                    return;
                }
                SadpConnect.getInstance().stopSadp();
                nsdConnect.stopNsd();
                // Pruning comes before the size check, so a round that found only other models, or
                // entries without an IP, counts as a failure.
                deleteDevices();
                // An empty list switches to the failure layout: retry label, failure text and
                // icon, tips, and the IP and capture options.
                if (infoList.size() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvDot.stopLoading();
                            btnNext.setEnabled(true);
                            btnNext.setTextColor(getResources().getColor(R.color.white));
                            btnNext.setText(R.string.retry);
                            tvConnect.setText(R.string.search_h304_fail);
                            tvConnect.setTextColor(getResources().getColor(R.color.connect_fail_text));
                            tvSearchDeviceFail.setVisibility(View.VISIBLE);
                            rlTips.setVisibility(View.VISIBLE);
                            ivConnect.setImageResource(R.mipmap.d_sca_fail);
                            rlOtherAdd.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    // Success only enables the button and leaves its label unchanged, so a tap
                    // follows whichever branch that label selects, with the pruned list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvConnect.setText(R.string.search_success);
                            tvDot.stopLoading();
                            btnNext.setEnabled(true);
                            btnNext.setTextColor(getResources().getColor(R.color.white));
                        }
                    });
                }
            }
        }, SEARCH_TIME);
    }

    /**
     * Removes in place while walking by index, and steps i back after a removal so the element
     * shifted into slot i is checked too; with [bad, good], index 0 is removed, good moves to 0
     * and is examined next.
     */
    private void deleteDevices(){
        for(int i=0;i<infoList.size();i++){
            if(isDeviceShouldDelete(infoList.get(i))){
                infoList.remove(infoList.get(i));
                i --;
            }
        }
    }

    private boolean isDeviceShouldDelete(SadpInfoBean bean) {
        String model = bean.getModel();
        // Kept only if the model contains H304 or H202 and the IP is not empty; a model such as
        // X-H304 with an empty IP is deleted.
        return (!model.contains("H304") && !model.contains("H202")) || ToolUtils.isEmpty(bean.getIpAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tvDot.stopLoading();
        // Both searches are stopped here in case the screen closes before the timer fires; the
        // timer task itself returns early through isFinishing.
        SadpConnect.getInstance().stopSadp();
        nsdConnect.stopNsd();
    }

    /**
     * sadp通过协议注册获取信息的回调函数
     */
    private class SadpSearchCallback implements DeviceFindCallBack {

        /*
         * 通过协议发送的方式获取数据，处理数据
         */
        @Override
        public void fDeviceFindCallBack(SADP_DEVICE_INFO lpDeviceInfo) {

            // Every report goes straight to saveInfo, which drops serial numbers already in the
            // list.
            saveInfo(lpDeviceInfo);
        }

        /**
         * 保存设备
         * @param lpDeviceInfo 搜索到的设备信息
         */
        private void saveInfo(SADP_DEVICE_INFO lpDeviceInfo) {

            // Only the first report for a serial number is kept, and it is added without model or
            // IP checks; deleteDevices applies those when the window ends.
            if (ifBeanWillBeStored(lpDeviceInfo)) {
                SadpInfoBean bean = new SadpInfoBean();
                bean.setIsActivated(lpDeviceInfo.byActivated);// 是否激活
                bean.setModel(bytesToString(lpDeviceInfo.szDevDesc));// 设备名称
                bean.setIpAddress(bytesToString(lpDeviceInfo.szIPv4Address));// ip地址
                bean.setSerialNo(bytesToString(lpDeviceInfo.szSerialNO));// 序列号
                bean.setBuildVersion(bytesToString(lpDeviceInfo.szDeviceSoftwareVersion));
                infoList.add(bean);
            }

        }

        private boolean ifBeanWillBeStored(SADP_DEVICE_INFO lpDeviceInfo) {

            // Compares against every stored entry, including those added by the NSD callback, so a
            // device reported by both methods is listed once.
            String serialNo = bytesToString(lpDeviceInfo.szSerialNO);
            for(int i=0;i< infoList.size();i++){
                if (infoList.get(i).getSerialNo().equals(serialNo)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * byte数组转string
         * @param bytes 以0x00结尾（或无0x00而填满）的字节数组
         * @return 转换后的字符串，失败时返回null
         */
        private String bytesToString(byte[] bytes) {
            String content = null;
            try {
                // 此处的编码利用了searchByte()方法找到0x00的字节位置作为构造字符串的结尾，否则该字符串的结尾会加上多个0x00字节
                content = new String(bytes, 0, searchByte(bytes, (byte) 0x00), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                KLog.e("appdev", "ip转化异常");
            }
            // content stays null when the conversion throws; the error is only logged.
            return content;
        }

        /**
         * 在byte数组中搜索对应byte的位置索引
         *
         * @param bytes  查找范围数组
         * @param target 查找目标字节
         * @return 返回目标字节在查找范围数组的索引，找不到时返回数组长度
         */
        private int searchByte(byte[] bytes, byte target) {
            // Example: for bytes {'A','B',0,0} the first zero is at 2, so bytesToString decodes
            // two bytes and drops the trailing padding.
            int length = bytes.length;
            for (int i = 0; i < length; i++) {
                if (bytes[i] == target) {
                    return i;
                }
            }
            return length;
        }
    }

    /**
     * nsd通过协议注册获取信息的回调函数
     */
    private class NsdSearchCallback implements NsdConnect.DeviceFindCallBack{

        @Override
        public void deviceFind(NsdInfoBean nsdInfoBean) {
            // Only completed NSD results are converted; incomplete ones are ignored.
            if(nsdInfoBean.isCompleted()){
                SadpInfoBean sadpInfoBean = NsdConnect.convertNsdInfoToSadpInfo(nsdInfoBean);
                if(shouldNsdInfoStored(sadpInfoBean)){
                    infoList.add(sadpInfoBean);
                }
            }
        }

        /**
         * Deduplicates on the same list and serial numbers as the SADP path, so whichever method
         * reports a device first keeps its entry.
         */
        private boolean shouldNsdInfoStored(SadpInfoBean bean){
            for(int i=0;i< infoList.size();i++){
                if (infoList.get(i).getSerialNo().equals(bean.getSerialNo())) {
                    return false;
                }
            }
            // NSD entries need an IP and an H304/H202 model, the ones deleteDevices later keeps.
            return !ToolUtils.isEmpty(bean.getIpAddress()) && (bean.getModel().contains("H304") || bean.getModel().contains("H202"));
        }
    }
}
