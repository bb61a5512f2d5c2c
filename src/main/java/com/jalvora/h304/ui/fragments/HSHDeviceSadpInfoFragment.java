/*
 * Shows one device's image, chosen by its model and activation state, from a SadpInfoBean passed
 * in the arguments under the key "bean". The layout is inflated in onCreateView, and onViewCreated
 * reads the argument and sets the image. Without arguments or a bean, the layout is left
 * unchanged.
 */
package com.jalvora.h304.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvora.h304.R;
import com.jalvora.h304.bean.SadpInfoBean;

public class HSHDeviceSadpInfoFragment extends Fragment {
    private ImageView img;
    private ImageView imgCheck;
    private SadpInfoBean bean;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hdevices_sadp_info, container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getArguments()!=null){
            bean = (SadpInfoBean) getArguments().getSerializable("bean");

        }
        img = (ImageView) view.findViewById(R.id.iv_lantern);
        imgCheck = (ImageView) view.findViewById(R.id.iv_che);

        if(bean != null){
            // A model containing H304 or H202 picks that model's activated or not-activated image;
            // any other model keeps the layout's default image.
            if(bean.getModel().contains("H304")){
                img.setImageResource(bean.getIsActivated()?R.mipmap.d_bl_nor:R.mipmap.d_re_nor);
            }else if(bean.getModel().contains("H202")){
                img.setImageResource(bean.getIsActivated()?R.mipmap.d_bl_nor_202:R.mipmap.d_re_nor_202);
            }
        }
    }
}
