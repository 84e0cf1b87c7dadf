/*
 * Base for dialogs that build their content from a params object and track each open instance in a
 * static map keyed by DialogParams.buildKey. The constructor registers the dialog and builds its
 * view; show and configuration changes reapply size, dim and background from the params to the
 * window; dismiss removes the entry and calls the params' dismiss listener. dismissForActivity and
 * dismissAll close registered dialogs in bulk.
 */
package com.lb.library.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lb.library.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseDialog extends Dialog implements ConfigChangeLayout.OnConfigurationChangeListener {

    // Open dialogs, keyed by the owning context's string followed by the params' string
    protected static final Map<String, BaseDialog> dialogs = new HashMap<>();
    private DialogParams params;
    private String key;

    /**
     * createContentView is called from here, before any subclass field initializers run, so
     * subclasses must rely on the params argument. A dialog with an equal key replaces the earlier
     * map entry.
     */
    public BaseDialog(Context context, DialogParams params) {
        super(context, android.R.style.Theme_Holo_Light_Dialog);
        this.params = params;
        key = this.params.buildKey(context);
        dialogs.put(key, this);
        // Must come before setContentView; Android rejects requestFeature once content has been
        // added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Wrapping the content in ConfigChangeLayout lets rotation and other configuration changes
        // call back onConfigurationChange, which reapplies the window size.
        ConfigChangeLayout root = new ConfigChangeLayout(context);
        root.setOnConfigurationChangeListener(this);
        root.addView(createContentView(context, this.params));
        setContentView(root);
        setCancelable(this.params.cancelable);
        setCanceledOnTouchOutside(this.params.canceledOnTouchOutside);
    }

    @Override
    public void show() {
        super.show();
        updateWindow();
    }

    protected void updateWindow() {
        if (getWindow() == null || params == null) return;
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (attributes == null) return;
        // Width is capped at the value for 90% of screen width: params.width 1200 with a cap of
        // 972 gives 972. Negative layout constants such as MATCH_PARENT (-1) are below any cap and
        // pass through unchanged.
        attributes.width = Math.min(ScreenUtil.scaledScreenWidth(getContext(), 0.9f), params.width);
        attributes.height = params.height;
        attributes.gravity = Gravity.CENTER;
        attributes.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        attributes.dimAmount = params.dimAmount;
        getWindow().setAttributes(attributes);

        // With no background in the params, the window falls back to plain white.
        if (params.background != null) getWindow().setBackgroundDrawable(params.background);
        else getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    protected abstract View createContentView(Context context, DialogParams params);

    @Override
    public void dismiss() {
        // The registry entry is removed first, so it is gone even if the listener or super.dismiss
        // throws; such exceptions are printed, not propagated.
        try {
            dialogs.remove(key);
            if (params != null) {
                if (params.onDismissListener != null) params.onDismissListener.onDismiss(this);
            }
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key listener returning true consumes the key-up event, so the default handling, such
        // as back cancelling the dialog, is skipped.
        if (params != null && params.onKeyListener != null) {
            if (params.onKeyListener.onKey(this, keyCode, event)) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onConfigurationChange(Configuration newConfig) {
        updateWindow();
    }

    /**
     * Matches keys by the activity's toString() prefix, since each key begins with the context
     * string. Entries leave through the iterator and dialogs are dismissed only after the loop,
     * because dismiss itself removes from the map and would break iteration. One failing dismiss
     * does not stop the rest.
     */
    public static void dismissForActivity(Activity context) {
        if (dialogs.isEmpty()) return;
        String prefix = context.toString();
        Iterator<String> iterator = dialogs.keySet().iterator();
        List<BaseDialog> destroy = new ArrayList<BaseDialog>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                destroy.add(dialogs.get(key));
                iterator.remove();
            }
        }
        for (BaseDialog dialog : destroy) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        destroy.clear();
    }

    public static void dismissAll() {
        if (dialogs.isEmpty()) return;
        // Copies, then clears, the map before dismissing, for the same reason: each dismiss
        // removes its own entry.
        Map<String, BaseDialog> map = new HashMap<>(dialogs);
        dialogs.clear();
        for (BaseDialog dialog : map.values()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static class DialogParams {
        protected String cachedKey;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public boolean cancelable;
        public boolean canceledOnTouchOutside;
        public boolean buttonTextAllCaps;
        public boolean autoDismiss;
        public DialogInterface.OnDismissListener onDismissListener;
        public DialogInterface.OnKeyListener onKeyListener;
        public int width;
        public int height;
        public float dimAmount;
        public Drawable background;

        /**
         * Computed once and cached, so the key stays fixed even if fields feeding toString change
         * later, and the context passed on later calls is ignored.
         */
        public String buildKey(Context context) {
            if (cachedKey == null) cachedKey = context.toString() + toString();
            return cachedKey;
        }
    }

}
