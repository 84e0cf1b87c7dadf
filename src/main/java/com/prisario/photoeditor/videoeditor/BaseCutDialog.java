/*
 * Hosts the shared look and show/dismiss behaviour of the video-cut dialogs. The window is
 * centred, 0.90 of the screen width as scaled by ScreenUtil, wraps its content in height, and uses
 * a scale animation and a rounded background. onAttach stores the activity and computes the size,
 * and onStart applies it to the window. show sets two private DialogFragment flags by reflection
 * and adds itself in a transaction that tolerates state loss. dismiss goes through
 * dismissAllowingStateLoss in the same way, and a configuration change dismisses the dialog and
 * shows it again through the stored activity.
 */
package com.prisario.photoeditor.videoeditor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.prisario.photoeditor.R;
import com.lb.library.ScreenUtil;

import java.lang.reflect.Field;

public abstract class BaseCutDialog extends DialogFragment {
    protected FragmentActivity activity;
    private int dialogWidth;
    private int dialogHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        setShowsDialog(true);
        setCancelable(true);
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = (FragmentActivity) activity;
        super.onAttach(activity);
        // The size is computed on attach so both fields are set before onStart copies them into
        // the window; subclasses can override initDialogSize to change the size.
        initDialogSize(activity);
    }

    protected void initDialogSize(Activity activity) {
        this.dialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.dialogWidth = ScreenUtil.scaledScreenWidth(activity, 0.90f);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Dismissing and showing again builds a new window, so onStart applies the size again
        // under the new configuration.
        dismiss();
        show(activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = dialogWidth;
        params.height = dialogHeight;
        params.horizontalMargin = 0f;
        params.windowAnimations = R.style.dialog_anim_scale_style;
        getDialog().getWindow().setAttributes(params);
        getDialog().getWindow().setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.round_corner_background));
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Sets the same flags the library's show sets, mDismissed false and mShownByMe true,
            // so a later dismiss is handled as for a normally shown dialog; if reflection fails
            // the error is printed and the add still goes ahead.
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // commitAllowingStateLoss lets the dialog be shown after the activity has saved its
            // state, where a plain commit throws.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismiss() {
        // Routes every dismiss, including the one in onConfigurationChanged, through the
        // state-loss-tolerant variant.
        super.dismissAllowingStateLoss();
    }
}
