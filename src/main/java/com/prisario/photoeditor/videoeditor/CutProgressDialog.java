/*
 * Shows export progress as a percent label and a bar in a dialog that the user can't cancel;
 * updateProgress may be called from any thread because it posts its work to the label's view.
 */
package com.prisario.photoeditor.videoeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;

public class CutProgressDialog extends BaseCutDialog {
    private ProgressBar progressBar;
    private TextView textView;

    public static CutProgressDialog newInstance() {
        return new CutProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_cut_progress, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        textView = (TextView) view.findViewById(R.id.text);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Overrides the cancelable setting from the base onCreate on the Dialog itself, so back
        // presses and outside touches can't close it while an export runs.
        getDialog().setCancelable(false);
    }

    public void updateProgress(final int percent) {
        // Posting to textView needs onCreateView to have run first; for example, 42 sets the label
        // to "42%" and the bar to 42.
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.setText(percent + "%");
                progressBar.setProgress(percent);
            }
        });
    }
}
