/*
 * Gives each subclass activity a shared title bar with left, center, right and second-right slots,
 * and writes the screen size and scale factors into AppConfig in onCreate. A subclass calls
 * initBaseActivity after setting a layout that holds the base_act_* views. That call binds the
 * views, hides and disables every slot, then shows the back arrow on the left. The set* methods
 * then show or hide each slot from resource ids, where an id of 0 or less means hide. Clicks on a
 * slot container are forwarded to the matching abstract onTopBarClick* method.
 */
package com.jalvora.h304.ui.core.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.ui.core.common.AppConfig;
import com.jalvora.h304.utils.Logger;
import com.jalvora.h304.utils.ToolUtils;

/**
 *  自定义的 Acitvity 基类
 *  1. 提供公用的标题栏界面
 */
public abstract class BaseActivity extends FragmentActivity{

    private static final Logger logger = Logger.getLogger(BaseActivity.class);

    // 四周按钮
    private View mLeftBtn;
    /**
     * Slot containers; initBaseActivity attaches the click listeners to these, so a click anywhere
     * inside a container reaches its callback.
     */
    private View mRightBtn;
    private View mRightSecondBtn;
    private View mCenterBtn;

    private TextView mCenterTitle;
    private TextView mRightTxt;
    private TextView mRightSecondTxt;
    private TextView mLeftTxt;
    private ImageView mLeftImg;
    private ImageView mRightImg;
    private ImageView mRightSecondImg;
    private ImageView mCenterTagsImg;
    private View mBgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Every subclass runs this in onCreate, so the static values reflect the display seen by
        // the most recently created activity.
        AppConfig.phoneWidth = dm.widthPixels;
        AppConfig.phoneHeight = dm.heightPixels;
        // Scale factors are relative to a 720 x 1280 design size, using float division: a 1080 x
        // 1920 display gives 1080 / 720f = 1.5 and 1920 / 1280f = 1.5.
        AppConfig.phoneScalingX = dm.widthPixels / 720f;
        AppConfig.phoneScalingY = dm.heightPixels / 1280f;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each callback is invoked by the listener that initBaseActivity installs on the matching slot
     * container, so subclasses must implement all four even if they never show that slot.
     */
    public abstract void onTopBarClickLeft();
    public abstract void onTopBarClickCenter();
    public abstract void onTopBarClickRight();

    public abstract void onTopBarClickRightSecond();

    public View getmRightBtn(){
        return  mRightBtn;
    }


    /**
     * 初始化基类
     */
    protected void initBaseActivity() {
        logger.d("#initBaseActivity");
        // Must run after the subclass has set a content view that contains the base_act_* ids;
        // otherwise findViewById returns null and the setOnClickListener calls fail.
        mLeftBtn = findViewById(R.id.base_act_left_btn);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onTopBarClickLeft();
            }
        });
        // Every slot starts hidden and not clickable until one of the set* methods reveals it.
        mLeftBtn.setClickable(false);
        mLeftBtn.setVisibility(View.GONE);

        mRightBtn = findViewById(R.id.base_act_right_btn);
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarClickRight();
            }
        });
        mRightBtn.setClickable(false);
        mRightBtn.setVisibility(View.GONE);

        mRightSecondBtn = findViewById(R.id.base_act_right_second_btn);
        mRightSecondBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarClickRightSecond();
            }
        });
        mRightSecondBtn.setClickable(false);
        mRightSecondBtn.setVisibility(View.GONE);

        mCenterBtn = findViewById(R.id.base_act_center_btn);
        mCenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBarClickCenter();
            }
        });
        mCenterBtn.setClickable(false);
        mCenterBtn.setVisibility(View.GONE);

        mCenterTitle = (TextView)findViewById(R.id.base_act_center_title);
        mRightTxt = (TextView)findViewById(R.id.base_act_right_txt);
        mRightSecondTxt = (TextView)findViewById(R.id.base_act_right_second_txt);
        mLeftTxt = (TextView)findViewById(R.id.base_act_left_txt);

        mLeftImg = (ImageView)findViewById(R.id.base_act_left_img);
        mRightImg = (ImageView)findViewById(R.id.base_act_right_img);
        mRightSecondImg = (ImageView)findViewById(R.id.base_act_right_second_img);
        mCenterTagsImg = (ImageView)findViewById(R.id.base_act_center_tags_img);
        mCenterTagsImg.setVisibility(View.GONE);


        // llTitle is optional: when the layout lacks it, mBgView stays null, and both the padding
        // below and setBgColor do nothing; the closing setLeftBtn call must come after all views
        // are bound because it uses mLeftImg and mLeftTxt.
        mBgView = findViewById(R.id.llTitle);

        if (mBgView != null){
            // Top padding equal to the status bar height shifts the bar's contents down by that
            // amount.
            mBgView.setPadding(0, ToolUtils.getStatusBarHeight(this), 0, 0);
        }

        // 默认设置返回按钮
        setLeftBtn(R.mipmap.back, 0);
    }

    /**
     *  Retrieve a reference to a view, see {@link View#findViewById(int)}.
     */
    public <T extends View> T findView(int id) {
        // Unchecked cast to whatever type the caller assigns the result to, so a wrong target type
        // fails with ClassCastException at the call site rather than here.
        return (T)findViewById(id);
    }
    


    /**
     * 设置左边按钮
     * @param imgResId 图片 ID， 如果需要清空或者不显示 设置为 0
     * @param txtResId 文本 ID，如果需要清空或者不显示设置为 0
     */
    public void setLeftBtn(int imgResId, int txtResId) {
        logger.d("#setLeftBtn --> imgId %d  txtId %d", imgResId, txtResId);
        // The container is hidden only when both ids are 0 or less; for example setLeftBtn(0,
        // someTextId) keeps the button visible and clickable, shows the text and hides the image.
        if(imgResId <= 0 && txtResId <= 0){
            mLeftBtn.setClickable(false);
            mLeftBtn.setVisibility(View.GONE);
        }else{
            mLeftBtn.setClickable(true);
            mLeftBtn.setVisibility(View.VISIBLE);
        }
        if(imgResId > 0){
            mLeftImg.setVisibility(View.VISIBLE);
            mLeftImg.setImageResource(imgResId);
        }else{
            mLeftImg.setVisibility(View.GONE);
        }
        if(txtResId > 0){
            mLeftTxt.setText(txtResId);
            mLeftTxt.setVisibility(View.VISIBLE);
        }else{
            mLeftTxt.setVisibility(View.GONE);
        }
    }
    public void setBgColor(int colorId){
        if (mBgView != null){
            // colorId is a color resource id, resolved through the resources rather than used as a
            // raw ARGB value.
            mBgView.setBackgroundColor(getResources().getColor(colorId));
        }
    }

    public View getmBgView() {
        return mBgView;
    }

    public void setLeftBtnColor(int color){
        // Ids of 0 or less are ignored and the current text color stays.
        if(color>0){
            mLeftTxt.setTextColor(getResources().getColor(color));
        }
    }
    /**
     * 设置右边按钮
     * @param imgResId 图片 ID， 如果需要清空或者不显示 设置为 0
     * @param txtResId 文本 ID，如果需要清空或者不显示设置为 0
     */
    public void setRightBtn(int imgResId, int txtResId) {
        logger.d("#setRightBtn --> imgId %d  txtId %d", imgResId, txtResId);
        // Follows the same rules as setLeftBtn, applied to the right slot views and the
        // onTopBarClickRight container.
        if(imgResId <= 0 && txtResId <= 0){
            mRightBtn.setClickable(false);
            mRightBtn.setVisibility(View.GONE);
        }else{
            mRightBtn.setClickable(true);
            mRightBtn.setVisibility(View.VISIBLE);
        }
        if(imgResId > 0){
            mRightImg.setVisibility(View.VISIBLE);
            mRightImg.setImageResource(imgResId);
        }else{
            mRightImg.setVisibility(View.GONE);
        }
        if(txtResId > 0){
            mRightTxt.setText(txtResId);
            mRightTxt.setVisibility(View.VISIBLE);
        }else{
            mRightTxt.setVisibility(View.GONE);
        }
    }

    public void setRightSecondBtn(int imgResId, int txtResId) {
        logger.d("#setRightBtn --> imgId %d  txtId %d", imgResId, txtResId);
        // Follows the same rules for the second right slot, whose container forwards to
        // onTopBarClickRightSecond.
        if(imgResId <= 0 && txtResId <= 0){
            mRightSecondBtn.setClickable(false);
            mRightSecondBtn.setVisibility(View.GONE);
        }else{
            mRightSecondBtn.setClickable(true);
            mRightSecondBtn.setVisibility(View.VISIBLE);
        }
        if(imgResId > 0){
            mRightSecondImg.setVisibility(View.VISIBLE);
            mRightSecondImg.setImageResource(imgResId);
        }else{
            mRightSecondImg.setVisibility(View.GONE);
        }
        if(txtResId > 0){
            mRightSecondTxt.setText(txtResId);
            mRightSecondTxt.setVisibility(View.VISIBLE);
        }else{
            mRightSecondTxt.setVisibility(View.GONE);
        }
    }

    public void setRightBtnColor(int colorID){
        if(colorID>0){
            mRightTxt.setTextColor(getResources().getColor(colorID));
        }
    }

    /**
     * Only the text view and the container change enabled state; the right image keeps its own.
     */
    public void setRightEnabled(boolean enabled){
        mRightTxt.setEnabled(enabled);
        mRightBtn.setEnabled(enabled);
    }

    public void setCenterBtn(int imgResId) {
        logger.d("#setCenterBtn --> imgId %d", imgResId);
        // Sets clickability and the tag image but never the container's visibility, which
        // setCenterTitle controls; with no title set, the container stays GONE from
        // initBaseActivity and the tag image cannot be seen.
        if(imgResId > 0){
            mCenterBtn.setClickable(true);
            mCenterTagsImg.setImageResource(imgResId);
            mCenterTagsImg.setVisibility(View.VISIBLE);
        }else{
            mCenterBtn.setClickable(false);
            mCenterTagsImg.setVisibility(View.GONE);
        }
    }

    public void setCenterTitle(int txtResId) {
        logger.d("#setCenterTitle --> txtId %d", txtResId);
        // A title id of 0 or less hides the whole center container, which also hides any tag image
        // set by setCenterBtn.
        if(txtResId > 0){
            mCenterBtn.setVisibility(View.VISIBLE);
            mCenterTitle.setText(txtResId);
            mCenterTitle.setVisibility(View.VISIBLE);
        }else{
            mCenterBtn.setVisibility(View.GONE);
            mCenterTitle.setVisibility(View.GONE);
        }
    }

    public void setCenterTitleColor(int color){
        if(color>0){
            mCenterTitle.setTextColor(getResources().getColor(color));
        }
    }

    public void setCenterTitle(String txtString) {
        logger.d("#setCenterTitle --> String %s", txtString);
        // Null and empty strings both hide the center container, matching the int overload's 0
        // case.
        if(txtString != null && txtString.length()>0){
            mCenterBtn.setVisibility(View.VISIBLE);
            mCenterTitle.setText(txtString);
            mCenterTitle.setVisibility(View.VISIBLE);
        }else{
            mCenterBtn.setVisibility(View.GONE);
            mCenterTitle.setVisibility(View.GONE);
        }
    }

    /**
     *	隐藏输入法
     */
    public void closeInput() 
    {
        // Hiding needs the focused view's window token, so nothing happens when no view has focus.
        if (getCurrentFocus()!=null){
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


} // end BaseActivity
