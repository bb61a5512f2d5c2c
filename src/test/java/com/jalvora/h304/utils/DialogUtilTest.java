/*
 * Drives DialogUtil's static dialogs over a set-up HSDeviceDetailActivity, picks up each shown
 * dialog through ShadowDialog, and checks its texts, which clicks reach the given listeners and
 * which ones dismiss. onView stores the clicked view's id; onButton stores the button's which
 * value and the dialog. tearDown clears DialogUtil's static dialog and etContent so that nothing
 * carries over to the next test.
 */
package com.jalvora.h304.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvora.h304.R;
import com.jalvora.h304.ui.activities.HSDeviceDetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** DialogUtil's dialogs over one of the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class DialogUtilTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity.
     */
    private final Activity act = Robolectric.buildActivity(HSDeviceDetailActivity.class, new Intent()).setup().get();
    /**
     * Slot 0 holds the clicked view id or the button's which value; slot 1 holds the dialog that
     * onButton received.
     */
    private final Object[] clicked = new Object[2];
    private final View.OnClickListener onView = v -> clicked[0] = v.getId();
    private final DialogInterface.OnClickListener onButton = (d, which) -> { clicked[1] = d; clicked[0] = which; };

    @After
    public void tearDown() {
        DialogUtil.dialog = null;
        DialogUtil.etContent = null;
    }

    /** The first view under v showing the text. */
    static View find(View v, String text) {
        // Depth-first in child order; returns the first TextView whose text matches, or null if
        // none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private static Dialog latest() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog has already been dismissed.
        assertTrue(d.isShowing());
        return d;
    }

    private static String text(Dialog d, int... ids) {
        StringBuilder sb = new StringBuilder();
        // Joins the texts with "|", for example "OK|Erase the disk?|Cancel|Custom"; each id must
        // be a TextView.
        for (int id : ids) sb.append(sb.length() > 0 ? "|" : "").append(((TextView) d.findViewById(id)).getText());
        return sb.toString();
    }

    @Test
    public void layoutDialogsFillTheirViewsAndButtonsAct() {
        DialogUtil.showConfirmPassword(act, "Safe password", "UUID-1", onView);
        Dialog d = latest();
        assertEquals("Safe password", text(d, R.id.tvTitle));
        assertEquals("UUID-1", ((EditText) d.findViewById(R.id.etContent)).getHint().toString());
        // Confirm reaches the listener and leaves the dialog open; only cancel closes it.
        d.findViewById(R.id.btnConfirm).performClick();
        assertEquals(R.id.btnConfirm, clicked[0]);
        assertTrue(d.isShowing());
        d.findViewById(R.id.btnCancel).performClick();
        assertFalse(d.isShowing());

        DialogUtil.DiskFormatDialog(act, R.string.confirm, "Erase the disk?", R.string.cancel, R.string.custom, onView);
        d = latest();
        // The resources resolve here to OK for confirm, Cancel for cancel and Custom for custom.
        assertEquals("OK|Erase the disk?|Cancel|Custom", text(d, R.id.tvTitle, R.id.tvMessage, R.id.tvExport, R.id.tvFormat));
        d.findViewById(R.id.tvFormat).performClick();
        assertEquals(R.id.tvFormat, clicked[0]);
        d.findViewById(R.id.imgClose).performClick();
        assertFalse(d.isShowing());

        String protect = act.getString(R.string.protect_file_open), album = act.getString(R.string.set_album_icon);
        DialogUtil.showOperateDialog(act, new String[]{album, "Rename", protect, "Cancel"}, onView);
        d = latest();
        View root = d.getWindow().getDecorView();
        // The album row gets no click listener, while the others do.
        assertFalse(find(root, album).hasOnClickListeners());
        assertTrue(find(root, "Cancel").hasOnClickListeners());
        find(root, "Rename").performClick();
        // The Rename row reports NO_ID, while the protected row reports operate_type.
        assertEquals(View.NO_ID, clicked[0]);
        find(root, protect).performClick();
        assertEquals(R.id.operate_type, clicked[0]);
        // the info icon of the protected row opens the tip over the sheet; a tap on it closes it
        ((View) find(root, protect).getParent()).findViewById(R.id.operate_tip).performClick();
        Dialog tip = latest();
        assertNotNull(find(tip.getWindow().getDecorView(), act.getString(R.string.protect_file_tip)));
        ((View) tip.findViewById(R.id.rl_protect_tip).getParent()).performClick();
        assertFalse(tip.isShowing());
        assertTrue(d.isShowing());
    }

    @Test
    public void messageDialogsShowTheirTextsAndButtonsAct() {
        DialogUtil.confirmMessage(act, R.string.custom, R.string.go_setting, onButton);
        Dialog d = latest();
        // Besides the given title and message, the dialog shows OK and Cancel buttons.
        assertEquals("Custom|Settings|OK|Cancel", text(d, R.id.dialog_title, R.id.dialog_message, R.id.dialog_positive, R.id.dialog_negative));
        d.findViewById(R.id.dialog_positive).performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        // The listener gets the same dialog that is showing.
        assertSame(d, clicked[1]);
        d.findViewById(R.id.dialog_negative).performClick();
        assertFalse(d.isShowing());

        DialogUtil.AlertDialog(act, 0, "Delete it?", R.string.go_setting, R.string.cancel, onButton);
        d = latest();
        // A title id of 0 hides the title view.
        assertEquals(View.GONE, d.findViewById(R.id.dialog_title).getVisibility());
        assertEquals("Delete it?|Settings|Cancel", text(d, R.id.dialog_message, R.id.dialog_positive, R.id.dialog_negative));

        DialogUtil.memoryMessage(act, 0, R.string.custom);
        d = latest();
        assertEquals("Custom", text(d, R.id.dialog_message));
        // memoryMessage shows only the positive button, and clicking it closes the dialog.
        assertEquals(View.GONE, d.findViewById(R.id.dialog_negative).getVisibility());
        d.findViewById(R.id.dialog_positive).performClick();
        assertFalse(d.isShowing());

        DialogUtil.showOpenWifiDialog(act, onButton);
        d = latest();
        assertEquals(act.getString(R.string.open_wifi_tip), text(d, R.id.dialog_message));
        d.findViewById(R.id.dialog_negative).performClick();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, clicked[0]);
        d.findViewById(R.id.dialog_positive).performClick();
        // Negative only reports BUTTON_NEGATIVE; positive opens the Wi-Fi settings and closes the
        // dialog.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(act).getNextStartedActivity().getAction());
        assertFalse(d.isShowing());
    }
}
