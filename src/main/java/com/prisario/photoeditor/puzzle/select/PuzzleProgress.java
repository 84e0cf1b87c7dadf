/*
 * Wraps a cancelable progress dialog for puzzle screens. The constructor fills one Params object
 * once, and show and dismiss pass it and the stored activity to ProgressDialogUtil.
 */
package com.prisario.photoeditor.puzzle.select;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.prisario.photoeditor.R;
import com.lb.library.DensityUtil;
import com.lb.library.progress.ProgressDialogUtil;

public class PuzzleProgress {

    private Activity activity;
    private ProgressDialogUtil.Params progressDialog;

    public PuzzleProgress(Activity activity) {
        this.activity = activity;
        this.progressDialog = ProgressDialogUtil.Params.create(activity);
        progressDialog.progressDrawable = activity.getResources().getDrawable(R.drawable.puzzle_indeterminate);
        // A ColorDrawable of 0 is fully transparent, so only the 36dp indeterminate drawable shows
        // over the screen dimmed by 0.35.
        progressDialog.backgroundDrawable = new ColorDrawable(0);
        progressDialog.progressSize = DensityUtil.dp2px(activity, 36.0f);
        progressDialog.cancelable = true;
        progressDialog.dimAmount = 0.35f;
    }

    public void show() {
        ProgressDialogUtil.show(activity, progressDialog);
    }

    public void dismiss() {
        ProgressDialogUtil.dismiss(activity);
    }
}
