/*
 * Shows and dismisses a modal indeterminate ProgressBar dialog for each activity. show builds a
 * ProgressDialog from Params unless the activity is finishing or a spinner is already found for
 * it, and dismiss finds that dialog and dismisses it. Lookup scans BaseDialog's dialogs map for a
 * ProgressDialog whose key starts with the activity's toString.
 */
package com.lb.library.progress;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lb.library.DensityUtil;
import com.lb.library.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal indeterminate spinner, at most one per activity.
 */
public class ProgressDialogUtil {

    public static class Params extends BaseDialog.DialogParams {
        public Drawable progressDrawable;
        public Drawable backgroundDrawable;
        public int progressSize;

        /**
         * Defaults are a window that wraps the spinner, a 48dp spinner and a half dim behind it;
         * callers can change the fields before calling show.
         */
        public static Params create(Activity activity) {
            Params params = new Params();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // The size is converted to pixels once, here, using this activity's density.
            params.progressSize = DensityUtil.dp2px(activity, 48);
            params.dimAmount = 0.5f;
            return params;
        }
    }

    public static void show(Activity activity, Params params) {
        // A finishing activity gets no dialog, and the find check keeps a second spinner off the
        // same activity.
        if (activity.isFinishing() || find(activity) != null) return;
        new ProgressDialog(activity, params).show();
    }

    public static void dismiss(Activity activity) {
        ProgressDialog dialog = find(activity);
        if (dialog != null) dialog.dismiss();
    }

    private static ProgressDialog find(Activity activity) {
        return ProgressDialog.find(activity.toString());
    }

    private static class ProgressDialog extends BaseDialog {

        ProgressDialog(Context context, Params params) {
            super(context, params);
        }

        static ProgressDialog find(String prefix) {
            // Copying the keys first lets the loop walk a snapshot instead of the live key set.
            List<String> keys = new ArrayList<>(dialogs.keySet());
            for (String key : keys) {
                BaseDialog dialog = dialogs.get(key);
                // Matching is by key prefix, and the instanceof check skips other kinds of dialog
                // registered for the same activity.
                if (key.startsWith(prefix) && dialog instanceof ProgressDialog) return (ProgressDialog) dialog;
            }
            return null;
        }

        @Override
        protected View createContentView(Context context, DialogParams params) {
            // The cast holds because the only place this private class is built is show, which
            // always passes a Params.
            Params p = (Params) params;
            ProgressBar bar = new ProgressBar(context);
            if (p.progressDrawable != null) bar.setIndeterminateDrawable(p.progressDrawable);
            bar.setIndeterminate(true);
            // progressSize is used for both width and height, so the bar is square.
            bar.setLayoutParams(new FrameLayout.LayoutParams(p.progressSize, p.progressSize));
            // Copies the custom background into the inherited background field while the content
            // is built; when backgroundDrawable is null, the inherited value stays as it is.
            if (p.backgroundDrawable != null) p.background = p.backgroundDrawable;
            return bar;
        }
    }
}
