/*
 * A FrameLayout that passes each configuration change it receives on to one optional listener, so
 * dialog content can react to it.
 */
package com.lb.library.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

/**
 * A dialog's root view that tells its listener of configuration changes.
 */
public class ConfigChangeLayout extends FrameLayout {

    public interface OnConfigurationChangeListener {
        void onConfigurationChange(Configuration newConfig);
    }

    /**
     * There is only one listener slot: setting another listener replaces it, and setting null
     * stops forwarding.
     */
    private OnConfigurationChangeListener listener;

    public ConfigChangeLayout(Context context) {
        super(context);
    }

    public void setOnConfigurationChangeListener(OnConfigurationChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The super call runs first, so the view's own handling is finished before the listener
        // sees the new configuration.
        super.onConfigurationChanged(newConfig);
        if (listener != null) listener.onConfigurationChange(newConfig);
    }
}
