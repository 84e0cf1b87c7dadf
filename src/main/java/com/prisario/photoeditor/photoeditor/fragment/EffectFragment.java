/*
 * Shows the cached current bitmap in a GPU preview with six adjustable effects that are all
 * applied together through one FilterGroup. A row of buttons chooses which effect the single seek
 * bar drives. selectedIndex links a button, its entry in filters and the seek bar, so the button
 * branches in onClick must keep the list's order. Moving the seek bar writes the value into the
 * selected filter and redraws. While the compare control is held, the view's earlier filter is
 * shown; OK renders the result off the UI thread and passes it to the activity.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.prisario.photoeditor.filter.ColorSeparationFilter;
import com.prisario.photoeditor.filter.EdgeGlowFilter;
import com.prisario.photoeditor.filter.FishEyeFilter;
import com.prisario.photoeditor.filter.GrainFilter;
import com.prisario.photoeditor.filter.ProgressFilter;
import com.prisario.photoeditor.filter.SharpenFilter;
import com.prisario.photoeditor.filter.VignetteFilter;
import com.prisario.photoeditor.filter.base.FilterGroup;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;
import com.lb.library.ScreenUtil;

import java.util.ArrayList;

public class EffectFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {
    private PhotoEditorActivity activity;
    private GPUImageView gpuImageView;
    /**
     * Index into filters of the effect the seek bar controls; it starts at 0, which matches the
     * initial vignette selection in onCreateView.
     */
    private int selectedIndex;
    private LinearLayout selectedButton;
    private LinearLayout previousButton;
    /**
     * Value label (child 3) of the selected button; updateButtons assigns it, and
     * onProgressChanged writes to it.
     */
    private TextView selectedLabel;
    private AppCompatSeekBar seekBar;
    private TextView valueText;
    /**
     * The filter the preview had before this fragment replaced it, captured in the posted runnable
     * and shown while the compare control is held.
     */
    private FilterItem originalFilter;
    private FilterGroup filterGroup;
    private ArrayList<FilterItem> filters;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a PhotoEditorActivity.
        activity = (PhotoEditorActivity) context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_effect, null);
        // onTouch returns true for this root view, so touches on the fragment's background are
        // consumed here.
        view.setOnTouchListener(this);
        LinearLayout imageBtnLayout = (LinearLayout) view.findViewById(R.id.image_button_layouts);
        // center the buttons when they all fit on the screen
        if (imageBtnLayout.getChildCount() * activity.getResources().getDimensionPixelSize(R.dimen.image_button_w) < ScreenUtil.getScreenWidth(activity)) {
            // The cast assumes the button row sits in a FrameLayout. For example, six buttons at
            // 60 px each take 360 px, which is less than a 1080 px screen, so the row is centered.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageBtnLayout.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        }
        Bitmap currentBitmap = BitmapCache.getInstance().getCurrentBitmap();
        gpuImageView = (GPUImageView) view.findViewById(R.id.gpuimage);
        // fit the preview to the bitmap's aspect ratio
        float wh = (float) currentBitmap.getHeight() / currentBitmap.getWidth();
        ViewGroup.LayoutParams params = gpuImageView.getLayoutParams();
        int gpuImageViewW = ScreenUtil.getScreenWidth(activity);
        // The available height comes from the arguments, defaulting to 0, and the +1 keeps it at
        // least 1.
        int gpuImageViewH = getArguments().getInt("GPU_IMAGE_HEIGHT", 0) + 1;
        float gpuImageViewWh = (float) gpuImageViewH / gpuImageViewW;
        // A taller bitmap narrows the view and a wider one shortens it; equal ratios leave the
        // params unchanged. For example, a 1000x2000 bitmap (wh 2.0) in a 1080x1501 area (about
        // 1.39) gets width 1501 / 2 = 750. A 2000x1000 bitmap (wh 0.5) gets height 1080 * 0.5 =
        // 540.
        if (wh > gpuImageViewWh) {
            params.width = (int) (gpuImageViewH / wh);
        } else if (wh < gpuImageViewWh) {
            params.height = (int) (gpuImageViewW * wh);
        }
        gpuImageView.setLayoutParams(params);
        gpuImageView.setImage(currentBitmap);
        // The order of this list sets indices 0 to 5, which onClick and updateButtons rely on, and
        // every entry is cast to ProgressFilter.
        filters = new ArrayList<>();
        filters.add(new VignetteFilter());
        filters.add(new SharpenFilter());
        filters.add(new GrainFilter(activity));
        filters.add(new FishEyeFilter());
        filters.add(new ColorSeparationFilter(activity));
        filters.add(new EdgeGlowFilter(activity));
        // Posted to run on the UI thread after the current pass, once the image is set. Until it
        // runs, originalFilter and filterGroup are still unset.
        gpuImageView.post(new Runnable() {
            @Override
            public void run() {
                originalFilter = gpuImageView.getFilter();
                filterGroup = new FilterGroup(filters);
                gpuImageView.setFilter(filterGroup);
            }
        });
        LinearLayout vignetteBtn = (LinearLayout) view.findViewById(R.id.vignette_btn);
        vignetteBtn.setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.sharpen_btn)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.grain_btn)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.fish_eye_btn)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.color_separation_btn)).setOnClickListener(this);
        ((LinearLayout) view.findViewById(R.id.edge_glow_btn)).setOnClickListener(this);
        valueText = (TextView) view.findViewById(R.id.effect_value_txt);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.effect_seek_bar);
        // The listener is attached before updateButtons, so the setProgress inside it already
        // reaches onProgressChanged.
        seekBar.setOnSeekBarChangeListener(this);
        selectedButton = vignetteBtn;
        previousButton = null;
        // previous is null, so only the selected branch runs: vignette is highlighted and the seek
        // bar is loaded with its value.
        updateButtons(selectedButton, previousButton, false);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        view.findViewById(R.id.effect_compare).setOnTouchListener(this);
        return view;
    }

    /**
     * Child 1 is the icon, 2 the name and 3 the value label. The selected button turns blue and
     * shows its filter's current progress. previousIsDefault true hides the old button's value.
     */
    private void updateButtons(LinearLayout selected, LinearLayout previous, boolean previousIsDefault) {
        if (selected != null) {
            AppCompatImageView imageView = (AppCompatImageView) selected.getChildAt(1);
            TextView textView = (TextView) selected.getChildAt(2);
            // Assigned before seekBar.setProgress below, because that call can fire
            // onProgressChanged, which writes to selectedLabel.
            selectedLabel = (TextView) selected.getChildAt(3);
            int blue = getResources().getColor(R.color.this_blue);
            imageView.setColorFilter(blue);
            textView.setTextColor(blue);
            selectedLabel.setTextColor(blue);
            selectedLabel.setVisibility(View.VISIBLE);
            // Reads selectedIndex, so callers must update it before calling, as onClick does.
            int value = ((ProgressFilter) filters.get(selectedIndex)).getProgress();
            selectedLabel.setText(value + "");
            valueText.setText(value + "");
            // setProgress notifies the listener only when the value changes; the listener then
            // writes the same value back and redraws.
            seekBar.setProgress(value);
        }
        if (previous != null) {
            AppCompatImageView imageView = (AppCompatImageView) previous.getChildAt(1);
            TextView textView = (TextView) previous.getChildAt(2);
            TextView valueLabel = (TextView) previous.getChildAt(3);
            int white = Color.WHITE;
            imageView.setColorFilter(white);
            textView.setTextColor(white);
            valueLabel.setTextColor(white);
            // An untouched previous effect hides its value, and a changed one keeps showing it in
            // white.
            valueLabel.setVisibility(previousIsDefault ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Each effect branch first reads isDefault from the outgoing filter while selectedIndex
        // still points to it, then switches the index. Clicking the already selected button does
        // nothing.
        if (id == R.id.vignette_btn) {
            if (selectedIndex != 0) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 0;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.sharpen_btn) {
            if (selectedIndex != 1) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 1;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.grain_btn) {
            if (selectedIndex != 2) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 2;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.fish_eye_btn) {
            if (selectedIndex != 3) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 3;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.color_separation_btn) {
            if (selectedIndex != 4) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 4;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.edge_glow_btn) {
            if (selectedIndex != 5) {
                boolean previousIsDefault = ((ProgressFilter) filters.get(selectedIndex)).isDefault();
                selectedIndex = 5;
                selectButton(v, previousIsDefault);
            }
        } else if (id == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (id == R.id.ok_btn) {
            // The preview is hidden while the full-size result is rendered on a background thread.
            // The UI is then updated back on the main thread.
            activity.showProgress(true);
            gpuImageView.setVisibility(View.GONE);
            BackgroundTask.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = gpuImageView.getGPUImage().getFilteredBitmap();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.showProgress(false);
                            activity.setEditedBitmap(bitmap);
                            activity.onBackPressed();
                        }
                    });
                }
            });
        } else if (id == R.id.btn_reset) {
            // Reset moves the seek bar to the filter's minimum, and the listener applies it. If
            // the bar is already there, no change event fires.
            int progress = ((ProgressFilter) filters.get(selectedIndex)).getMinimum();
            seekBar.setProgress(progress);
        }
    }

    private void selectButton(View view, boolean previousIsDefault) {
        // The current button becomes the previous one so that updateButtons can restore its white
        // styling.
        previousButton = selectedButton;
        selectedButton = (LinearLayout) view;
        updateButtons(selectedButton, previousButton, previousIsDefault);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Holds the fragment's monitor while the filter value, both labels and the redraw are
        // updated.
        synchronized (this) {
            ((ProgressFilter) filters.get(selectedIndex)).setProgress(progress);
            selectedLabel.setText(progress + "");
            valueText.setText(progress + "");
            // redraw with the updated filter value
            gpuImageView.renderFrame();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.effect_compare) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // While the compare control is pressed, the preview shows the earlier filter;
                    // releasing it or cancelling the touch restores the group.
                    gpuImageView.setFilter(originalFilter);
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    gpuImageView.setFilter(filterGroup);
                    v.setPressed(false);
                    break;
            }
        }
        // Returning true for every view and action keeps the stream of touch events, so the
        // compare control receives the ACTION_UP that follows its ACTION_DOWN.
        return true;
    }
}
