/*
 * Holds process-wide static values: a version string, plus the screen size and scale factors that
 * BaseActivity.onCreate writes from the display metrics.
 */
package com.jalvora.h304.ui.core.common;

/**
 *  全局可用的配置类 
 *
 */
@SuppressWarnings("ALL")
public class AppConfig {

    public static volatile String version = "1.0.1";
    /** 屏幕宽度      */
    public static volatile int phoneWidth;
    /**屏幕高度      */
    public static volatile int phoneHeight;
    /**UI布局的缩放基数 X坐标轴基数      */
    public static volatile float phoneScalingX;
    /**UI布局的缩放基数 Y坐标轴基数     */
    public static volatile float phoneScalingY;

}
