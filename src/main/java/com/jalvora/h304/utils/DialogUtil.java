/*
 * Builds and shows the app's dialogs: a text-input prompt, confirm and alert boxes made with
 * CustomDialog.Builder, a disk-format dialog, a sheet of operation rows, a Wi-Fi settings prompt,
 * and placement for a PopupWindow. The password prompt, format dialog and operation sheet each
 * build a DialogCanDetectTouchOutside and store it in the public static dialog field, and the
 * prompt also stores its input box in etContent. A listener passed in can reach the input text or
 * dismiss the current dialog through these fields. Each new dialog of those three kinds overwrites
 * them.
 */
package com.jalvora.h304.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.ui.view.CustomDialog;
import com.jalvora.h304.ui.view.DialogCanDetectTouchOutside;

public class DialogUtil {
    /**
     * Input box of the most recent showConfirmPassword call. It is null until the first call and
     * is replaced on every later call, so a confirm listener reads the text of the latest prompt.
     */
    public static EditText etContent;
    /**
     * The last dialog built here; each dialog's cancel or close button dismisses its own dialog.
     */
    public static DialogCanDetectTouchOutside dialog = null;
    /**
     * 保险柜文件打开需要输入密码
     */
    public static void showConfirmPassword(final Activity context, final String msg, String uuid, View.OnClickListener listener){

        // Inflating with a null root drops the layout root's own size parameters, so the window
        // size comes from the WRAP_CONTENT attributes set further down.
        View view = context.getLayoutInflater().inflate(R.layout.dialog_edt, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        etContent = (EditText) view.findViewById(R.id.etContent);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        final DialogCanDetectTouchOutside own = new DialogCanDetectTouchOutside(context, R.style.Dialog);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog built in this call, not a newer one in the static field.
                own.dismiss();
            }
        });

        // The confirm button gets only the caller's listener and has no dismiss of its own. To
        // close the prompt, the listener has to dismiss it itself, for example through the static
        // dialog field set below.
        btnConfirm.setOnClickListener(listener);

        tvTitle.setText(msg);
        // The uuid argument is shown only as the input's hint text, not as content the user must
        // type.
        etContent.setHint(uuid);

        // Stored before show so that the confirm listener can already reach this dialog through
        // the static field when it fires.
        dialog = own;
        dialog.setContentView(view);
        // Size the window to its content and center it. The attributes are pushed to the window
        // through onWindowAttributesChanged before show.
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER;
        dialog.onWindowAttributesChanged(wlp);
        // A tap outside does not cancel the prompt, so the buttons are the way out of it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * 警告提示框
     */
    public static void confirmMessage(Context context,
                                            int titleId,
                                            int msgId,
                                            DialogInterface.OnClickListener positiveListener) {
        // A titleId of 0 or less gives an empty title without a resource lookup. msgId is always
        // looked up, so it must be a valid string id.
        new CustomDialog.Builder(context).setTitle(titleId > 0 ? context.getString(titleId) : "")
                .setMessage(context.getString(msgId))

                .setPositiveButton(context.getString(R.string.confirm), positiveListener)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the box and calls nothing back; the caller hears only
                        // about the positive button.
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * 警告提示框
     */
    public static void AlertDialog(Context context,
                                      int titleId,
                                      int msgId,
                                      int positiveId,
                                      int negativeId,
                                      DialogInterface.OnClickListener positiveListener) {
        // Same as confirmMessage, except that both button labels come from the positiveId and
        // negativeId string resources, so both ids must be valid.
        new CustomDialog.Builder(context).setTitle(titleId > 0 ? context.getString(titleId) : "")
                .setMessage(context.getString(msgId))

                .setPositiveButton(context.getString(positiveId), positiveListener)
                .setNegativeButton(context.getString(negativeId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }


    /**
     * 警告提示框
     */
    public static void AlertDialog(Context context,
                                      int titleId,
                                      String msg,
                                      int positiveId,
                                      int negativeId,
                                      DialogInterface.OnClickListener positiveListener) {
        // The literal-message form of the resource-id AlertDialog above. The title and button
        // labels are still resolved from ids.
        new CustomDialog.Builder(context).setTitle(titleId > 0 ? context.getString(titleId) : "")
                .setMessage(msg)

                .setPositiveButton(context.getString(positiveId), positiveListener)
                .setNegativeButton(context.getString(negativeId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void memoryMessage(Context context,
                                      int titleId,
                                      int msgId) {
        // A box with one confirm button that only closes it. msgId goes straight to the builder's
        // int overload instead of being resolved here with getString.
        new CustomDialog.Builder(context).setTitle(titleId > 0 ? context.getString(titleId) : "")
                .setMessage(msgId)

                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * 磁盘管理格式化弹框
     */
    public static void DiskFormatDialog(final Activity activity, int titleId, String tip, int exportTextId, int formatTextId, View.OnClickListener positiveListener){

        // titleId, exportTextId and formatTextId are string resource ids. tip is literal text.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_format, null);
        // The layout must contain all five of these ids. The title, export and format labels are
        // resolved from resources below.
        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        TextView tvExport = (TextView) view.findViewById(R.id.tvExport);
        TextView tvFormat = (TextView) view.findViewById(R.id.tvFormat);

        tvTitle.setText(activity.getString(titleId));
        tvMessage.setText(tip);
        tvExport.setText(activity.getString(exportTextId));
        tvFormat.setText(activity.getString(formatTextId));
        // Kept in a final local so that the close icon dismisses this instance even after the
        // static field moves on to a newer dialog.
        final DialogCanDetectTouchOutside own = new DialogCanDetectTouchOutside(activity, R.style.Dialog);

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                own.dismiss();
            }
        });

        // Export and format share one listener, so it has to tell them apart from the clicked
        // view, by R.id.tvExport versus R.id.tvFormat. Neither action closes the dialog by itself.
        tvExport.setOnClickListener(positiveListener);
        tvFormat.setOnClickListener(positiveListener);

        // Published through the static field so that the shared listener can dismiss the dialog
        // after handling export or format.
        dialog = own;
        dialog.setContentView(view);
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER;
        dialog.onWindowAttributesChanged(wlp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showOneButtonDialog(Context context,
                                           String title,
                                           String msg,
                                           View.OnClickListener positiveListener) {

    }

    public static void showCreateUserDialog(Context context, String title,
                                            View.OnClickListener positiveListener, TextWatcher watcher) {

    }

    /**
     * 操作弹出弹出框列表操作框
     */
    public static void showOperateDialog(final Activity context, String[] text, View.OnClickListener listenner) {
        // Rows are stacked vertically in the order of text. Every clickable row gets the same
        // listener, so the clicked view is the only thing that tells rows apart.
        LinearLayout dialog_layout = new LinearLayout(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        dialog_layout.setLayoutParams(layoutParams);
        dialog_layout.setOrientation(LinearLayout.VERTICAL);
        dialog_layout.setBackgroundColor(Color.TRANSPARENT);
        for (int i = 0; i < text.length; i++) {
            TextView textView = new TextView(context);
            textView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_selector));
            // Rows are styled by exact match against localized strings. For example, with {"Open",
            // "Delete", cancel}, Open and Delete become plain 50dp rows, and cancel gets a 2px
            // separator line above it and blue text.
            if(text[i].equals(context.getString(R.string.cancel)) || text[i].equals(context.getString(R.string.custom))) {
                View view = new View(context);
                view.setBackgroundColor(context.getResources().getColor(R.color.C_f3f7ff));
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 2));
                textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,DensityUtil.dip2px(context,50)));
                textView.setGravity(Gravity.CENTER);
                textView.setText(text[i]);
                dialog_layout.addView(view);
                textView.setTextColor(context.getResources().getColor(R.color.bule_51a3ff));
                textView.setOnClickListener(listenner);
                dialog_layout.addView(textView);
            } else {
                // The album-cover entry is a small grey 30dp caption with no click listener, so
                // tapping it does nothing.
                if (text[i].equals(context.getString(R.string.set_album_icon))){//相册封面设置
                    textView.setTextColor(context.getResources().getColor(R.color.grey_999999));
                    textView.setTextSize(12);
                    textView.setText(text[i]);
                    textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 30)));
                    textView.setGravity(Gravity.CENTER);
                    dialog_layout.addView(textView);
                }else{//点击文件显示的弹框
                    // The protected-file entry is an inflated row: its text opens the file through
                    // the shared listener, and its tip icon opens a separate explanatory overlay.
                    if (text[i].equals(context.getString(R.string.protect_file_open))) {
                        final LayoutInflater inflater = LayoutInflater.from(context);
                        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.operate_more_item, null);
                        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        view.setBackgroundColor(Color.TRANSPARENT);
                        TextView operate_type = (TextView) view.findViewById(R.id.operate_type);
                        ImageView operate_tip = (ImageView) view.findViewById(R.id.operate_tip);
                        operate_type.setText(text[i]);
                        operate_type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_selector));
                        operate_type.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 50)));
                        operate_type.setGravity(Gravity.CENTER);
                        operate_type.setOnClickListener(listenner);//打开文件
                        dialog_layout.addView(view);
                        operate_tip.setOnClickListener(new View.OnClickListener() {//打开保险柜提示
                            @Override
                            public void onClick(View v) {
                                // This local dialog hides the static field, so the overlay is
                                // never stored there. The static field still refers to the
                                // operation sheet while the overlay is open.
                                final DialogCanDetectTouchOutside dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
                                View layout = inflater.inflate(R.layout.click_open_protect_popup, null, false);
                                RelativeLayout protectTip = (RelativeLayout) layout.findViewById(R.id.rl_protect_tip);

                                // Counts each of the other text.length-1 rows as 50dp, plus one
                                // 2px separator. If dip2px(50) gives 100 and there are 3 entries,
                                // the margin is 100*2+2 = 202 pixels under the tip panel.
                                int bottMargin = (DensityUtil.dip2px(context, 50)) * (text.length - 1) + 2;
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) protectTip.getLayoutParams();
                                lp.setMargins(0, 0, 0, bottMargin);
                                protectTip.setLayoutParams(lp);

                                // The overlay fills the screen both ways, and dimAmount 0.6
                                // darkens whatever is behind it.
                                dialog.setContentView(layout, new ViewGroup.LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT));

                                WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
                                wlp.x = 0;// X坐标
                                // Window offsets are in pixels; y is the full display height as
                                // returned by the default display.
                                wlp.y = context.getWindowManager().getDefaultDisplay().getHeight();// Y坐标

                                wlp.width = LayoutParams.MATCH_PARENT;
                                wlp.height = LayoutParams.MATCH_PARENT;
                                wlp.dimAmount = 0.6f;

                                dialog.onWindowAttributesChanged(wlp);

                                // Because the overlay covers the whole screen, there is almost no
                                // outside area. The root click listener below is what closes it on
                                // a tap.
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The isShowing check makes a second tap after dismissal
                                        // do nothing.
                                        if (dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                    }
                                });
                            }
                        });
                    }else{
                        // Any other entry becomes a plain 50dp row with 16sp dark text that fires
                        // the shared listener.
                        textView.setTextSize(16);
                        textView.setTextColor(context.getResources().getColor(R.color.C333333));
                        textView.setGravity(Gravity.CENTER);
                        textView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,DensityUtil.dip2px(context,50)));
                        textView.setText(text[i]);
                        textView.setOnClickListener(listenner);
                        dialog_layout.addView(textView);
                    }
                }
            }
        }

        // Stored in the static field so that the shared row listener can dismiss the sheet, for
        // example after handling the chosen row.
        dialog = new DialogCanDetectTouchOutside(context, R.style.Dialog);
        dialog.setContentView(dialog_layout,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        // The window animation style controls how the sheet enters and leaves the screen.
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = 0;// X坐标
        // Offsets are in pixels, and y is the full display height. The window spans the screen
        // width and is as tall as its rows.
        wlp.y = context.getWindowManager().getDefaultDisplay().getHeight();// Y坐标

        wlp.width = LayoutParams.MATCH_PARENT;
        wlp.height = LayoutParams.WRAP_CONTENT;

        dialog.onWindowAttributesChanged(wlp);

        // Unlike the prompt and the format dialog, this sheet closes on a tap outside it.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The same as the resource-id variant, but msg is a literal message string.
     */
    public static void confirmMessage(Context context,
                                      int titleId,
                                      String msg,
                                      DialogInterface.OnClickListener positiveListener) {
        new CustomDialog.Builder(context).setTitle(titleId > 0 ? context.getString(titleId) : "")
                .setMessage(msg)

                .setPositiveButton(context.getString(R.string.confirm), positiveListener)
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    public static void showCancelDialog(Context context,String msg,
                                        View.OnClickListener positiveListener) {
    }

    // 请求打开wifi的提示
    public static void showOpenWifiDialog(final Context context, DialogInterface.OnClickListener cancel) {

        final CustomDialog.Builder customBuilder = new CustomDialog.Builder(context);
        customBuilder.setMessage(R.string.open_wifi_tip);
        // The caller's cancel listener runs in place of a built-in dismiss, so closing on cancel
        // is left to that listener.
        customBuilder.setNegativeButton(context.getString(R.string.cancel), cancel);
        customBuilder.setPositiveButton(context.getString(R.string.go_setting), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // 启动Wifi设置界面
                Intent wifiIntent = new Intent("android.settings.WIFI_SETTINGS");
                context.startActivity(wifiIntent);
                // The prompt closes only after the settings screen has been requested.
                dialog.dismiss();
            }
        });
        final CustomDialog customDialog = customBuilder.create();
        customDialog.show();

    }
    /**
     * 显示PopupWindow在底部弹出的位置.
     *
     * @param dropdownList dropdown list
     * @param anchor       anchor view
     */
    public static void showAtDropUpCenter(PopupWindow dropdownList, View anchor) {

        // A GONE anchor still supplies the window token. With NO_GRAVITY and 0,0 offsets, the
        // popup sits at the window's top-left corner; a visible anchor gets the popup centered
        // instead.
        if (anchor.getVisibility() == View.GONE) {
            dropdownList.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, 0);
        } else {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            dropdownList.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    public static void showUninstallIQiYiDialog(final Context context) {


    }
}
