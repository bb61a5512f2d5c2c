/*
 * The found devices arrive as the serialized List of SadpInfoBean in the extra device_data. For
 * each bean one row is built in code: a fragment container above a text of model, serial and IP,
 * with every fragment added in a single transaction. Tapping a row stores that bean's serial, its
 * IP and three gateway addresses built from the IP as device parameters. It then starts the
 * connect screen without finishing this one, so back returns to the list.
 */
package com.jalvora.h304.ui.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.bean.SadpInfoBean;
import com.jalvora.h304.filesmodel.HSApplication;
import com.jalvora.h304.ui.fragments.HSHDeviceSadpInfoFragment;
import com.jalvora.h304.utils.SharedPreferencesUtil;

import java.util.List;

/**
 * Lists the devices found by the manual search, one HSHDeviceSadpInfoFragment each; tapping one
 * stores it as the device to add and opens the connect screen.
 */
public class HSH304ManualSearchChoiceActivity extends HSHDeviceGuideBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h304_manual_search_choice);
        setCenterTitle(getString(R.string.choose_device));
        // The extra must be present, since the loop below walks the list directly.
        List<SadpInfoBean> devices = (List<SadpInfoBean>) getIntent().getSerializableExtra("device_data");
        LinearLayout deviceList = (LinearLayout) findViewById(R.id.ll_device_list);
        // One transaction for all rows, committed after the loop once every container is in the
        // view hierarchy.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        for (final SadpInfoBean bean : devices) {
            LinearLayout item = new LinearLayout(this);
            item.setOrientation(LinearLayout.VERTICAL);
            // Each item needs its own container id for its fragment.
            FrameLayout container = new FrameLayout(this);
            // generateViewId gives an id not used by any other view, so each fragment lands in its
            // own row.
            container.setId(View.generateViewId());
            item.addView(container);
            TextView info = new TextView(this);
            info.setGravity(Gravity.CENTER);
            info.setText(bean.getModel() + "\n" + bean.getSerialNo() + "\n" + bean.getIpAddress());
            item.addView(info);
            // bean is final, so each row's listener keeps its own device.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDevice(bean);
                }
            });
            deviceList.addView(item);

            HSHDeviceSadpInfoFragment fragment = new HSHDeviceSadpInfoFragment();
            Bundle args = new Bundle();
            args.putSerializable("bean", bean);
            fragment.setArguments(args);
            // The fragment reads its device from the arguments under the key "bean".
            transaction.add(container.getId(), fragment);
        }
        transaction.commit();
    }

    private void chooseDevice(SadpInfoBean bean) {
        String ip = bean.getIpAddress();
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304SerialNum", bean.getSerialNo());
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "h304IpAddress", ip);
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "saveGateway", "http://" + ip + ":80");
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "httpsSaveGateway", "https://" + ip + ":20443");
        SharedPreferencesUtil.setH304Param(HSApplication.getInstance(), "devSaveGateway", "http://" + ip + ":2080");
        startActivity(new Intent(this, HSHDeviceConnectActivity.class));
    }
}
