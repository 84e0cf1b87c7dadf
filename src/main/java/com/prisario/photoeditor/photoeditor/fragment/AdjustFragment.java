/*
 * A screen for tuning seven tone adjustments of the current photo on a GPU preview. The filters
 * are chained in one FilterGroup, and currentIndex picks which one the seek bar drives; indices 0
 * to 6 match the brightness, contrast, hue, saturation, exposure, shadow and temperature buttons.
 * Moving the seek bar writes the progress into that filter and re-renders the frame. Holding the
 * compare view shows the view's filter from before the group was applied. OK renders the filtered
 * bitmap off the UI thread and hands it to the activity; cancel just goes back.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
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
import com.prisario.photoeditor.filter.AdjustFilter;
import com.prisario.photoeditor.filter.BrightnessFilter;
import com.prisario.photoeditor.filter.ContrastFilter;
import com.prisario.photoeditor.filter.ExposureFilter;
import com.prisario.photoeditor.filter.HueFilter;
import com.prisario.photoeditor.filter.SaturationFilter;
import com.prisario.photoeditor.filter.ShadowFilter;
import com.prisario.photoeditor.filter.TemperatureFilter;
import com.prisario.photoeditor.filter.base.FilterGroup;
import com.prisario.photoeditor.filter.base.FilterItem;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.view.DoubleOriSeekBar;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.ScreenUtil;

import java.util.ArrayList;

public class AdjustFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {

    private PhotoEditorActivity activity;
    private GPUImageView gpuImageView;

    /**
     * Order matters: positions here are the indices used by currentIndex and by the button
     * branches in onClick.
     */
    private ArrayList<FilterItem> filters;
    private FilterGroup filterGroup;
    private FilterItem originalFilter;

    private int currentIndex;
    private DoubleOriSeekBar seekBar;
    private TextView selectedLabel;
    private TextView valueText;
    private LinearLayout selectedButton;
    private LinearLayout previousButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup viewGroup, Bundle bundle) {
        View layout = inflate.inflate(R.layout.fragment_adjust, null);
        // The root consumes every touch, so touches on empty parts of the panel do not reach views
        // underneath.
        layout.setOnTouchListener(this);

        LinearLayout btnLayouts = (LinearLayout) layout.findViewById(R.id.image_button_layouts);
        int btnWidth = activity.getResources().getDimensionPixelSize(R.dimen.image_button_w);
        // Centres the button row only when it fits on screen. For example, 7 buttons of 60 px make
        // 420 px, which is less than a 1080 px screen, so the row is centred; otherwise it keeps
        // its layout gravity.
        if (btnLayouts.getChildCount() * btnWidth < ScreenUtil.getScreenWidth(activity)) {
            FrameLayout.LayoutParams btnLayoutsParam = (FrameLayout.LayoutParams) btnLayouts.getLayoutParams();
            btnLayoutsParam.gravity = Gravity.CENTER_HORIZONTAL;
        }

        // The cache must hold a bitmap here, because its size is read below.
        Bitmap bitmap = BitmapCache.getInstance().getCurrentBitmap();
        gpuImageView = (GPUImageView) layout.findViewById(R.id.gpuimage);
        gpuImageView.setImage(bitmap);

        filters = new ArrayList<FilterItem>();
        filters.add(new BrightnessFilter());
        filters.add(new ContrastFilter());
        filters.add(new HueFilter());
        filters.add(new SaturationFilter());
        filters.add(new ExposureFilter());
        filters.add(new ShadowFilter());
        filters.add(new TemperatureFilter());

        // Runs later on the UI thread. It captures the filter the view had before the group
        // replaces it, and the compare touch later swaps back to that filter.
        gpuImageView.post(new Runnable() {
            @Override
            public void run() {
                originalFilter = gpuImageView.getFilter();
                filterGroup = new FilterGroup(filters);
                gpuImageView.setFilter(filterGroup);
            }
        });

        // Fits the preview to the bitmap's aspect inside a box of screen width by
        // GPU_IMAGE_HEIGHT. That argument must be set, because the default 0 would make the width
        // 0.
        float bmpRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        int screenWidth = ScreenUtil.getScreenWidth(activity);
        float gpuImgHeight = getArguments().getInt("GPU_IMAGE_HEIGHT", 0);
        float screenRatio = gpuImgHeight / screenWidth;
        ViewGroup.LayoutParams lp = gpuImageView.getLayoutParams();

        // With a 1000x2000 bitmap (ratio 2) in a 1080x1440 box (ratio 1.333), the image is taller,
        // so the width becomes 1440/2 = 720. A 2000x1000 bitmap (ratio 0.5) instead gets a height
        // of 1080*0.5 = 540. Equal ratios leave the params unchanged.
        if (bmpRatio > screenRatio) {
            lp.width = (int) (gpuImgHeight / bmpRatio);
        } else if (bmpRatio < screenRatio) {
            lp.height = (int) (screenWidth * bmpRatio);
        }
        gpuImageView.setLayoutParams(lp);

        LinearLayout brightnessBtn = (LinearLayout) layout.findViewById(R.id.brightness_btn);
        brightnessBtn.setOnClickListener(this);
        LinearLayout contrastBtn = (LinearLayout) layout.findViewById(R.id.contrast_btn);
        contrastBtn.setOnClickListener(this);
        LinearLayout hueBtn = (LinearLayout) layout.findViewById(R.id.hue_btn);
        hueBtn.setOnClickListener(this);
        LinearLayout saturationBtn = (LinearLayout) layout.findViewById(R.id.saturation_btn);
        saturationBtn.setOnClickListener(this);
        LinearLayout exposureBtn = (LinearLayout) layout.findViewById(R.id.exposure_btn);
        exposureBtn.setOnClickListener(this);
        LinearLayout shadowBtn = (LinearLayout) layout.findViewById(R.id.shadow_btn);
        shadowBtn.setOnClickListener(this);
        LinearLayout tempBtn = (LinearLayout) layout.findViewById(R.id.temperature_btn);
        tempBtn.setOnClickListener(this);
        valueText = (TextView) layout.findViewById(R.id.adjust_value_txt);

        seekBar = (DoubleOriSeekBar) layout.findViewById(R.id.adjust_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        // Starts on brightness because currentIndex defaults to 0.
        selectedButton = brightnessBtn;
        previousButton = null;
        updateButtons(selectedButton, previousButton, false);

        layout.findViewById(R.id.cancel_btn).setOnClickListener(this);
        layout.findViewById(R.id.ok_btn).setOnClickListener(this);
        layout.findViewById(R.id.adjust_compare).setOnTouchListener(this);
        layout.findViewById(R.id.btn_reset).setOnClickListener(this);

        return layout;
    }

    /**
     * The previousIsDefault flag describes the filter that was selected before currentIndex
     * changed; callers must read it first.
     */
    public void selectButton(View v, boolean previousIsDefault) {
        previousButton = selectedButton;
        selectedButton = (LinearLayout) v;
        updateButtons(selectedButton, previousButton, previousIsDefault);
    }

    /**
     * Button children at indices 1, 2 and 3 are the icon, the name and the value label.
     */
    private void updateButtons(LinearLayout selected, LinearLayout previous, boolean previousIsDefault) {
        if (selected != null) {
            AppCompatImageView selectedIcon = (AppCompatImageView) selected.getChildAt(1);
            TextView selectedText = (TextView) selected.getChildAt(2);
            selectedLabel = (TextView) selected.getChildAt(3);
            int selectedColor = getResources().getColor(R.color.this_blue);
            selectedIcon.setColorFilter(selectedColor);
            selectedText.setTextColor(selectedColor);
            selectedLabel.setTextColor(selectedColor);
            selectedLabel.setVisibility(View.VISIBLE);
            AdjustFilter filter = (AdjustFilter) filters.get(currentIndex);
            int progress = filter.getProgress();
            // A default of 50 marks a two-sided adjustment: the label shows the offset from the
            // middle, so progress 30 reads "-20", while other filters show the raw progress.
            boolean isDoubleOri = filter.getDefaultProgress() == 50;
            seekBar.setDoubleOri(isDoubleOri);
            String progressStr = isDoubleOri ? "" + (progress - 50) : "" + progress;
            selectedLabel.setText(progressStr);
            valueText.setText(progressStr);

            // When the value changes, the seek bar's change callback re-applies the same progress
            // to the filter and re-renders.
            seekBar.setProgress(progress);
        }

        if (previous != null) {
            AppCompatImageView previousIcon = (AppCompatImageView) previous.getChildAt(1);
            TextView previousText = (TextView) previous.getChildAt(2);
            TextView previousLabel = (TextView) previous.getChildAt(3);
            previousIcon.setColorFilter(0xffffffff);
            previousText.setTextColor(0xffffffff);
            previousLabel.setTextColor(0xffffffff);
            // The value label stays visible on a deselected button only if its filter was moved
            // off its default.
            previousLabel.setVisibility(previousIsDefault ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.adjust_compare) {
            // Only while the compare view is held does the preview show the original filter.
            // Release, cancel or an outside touch restores the group, and other actions such as
            // moves return false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    gpuImageView.setFilter(originalFilter);
                    view.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    gpuImageView.setFilter(filterGroup);
                    view.setPressed(false);
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.brightness_btn) {
            // Tapping the button that is already selected does nothing. Each branch reads
            // isDefault of the old filter before changing currentIndex.
            if (currentIndex != 0) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 0;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.contrast_btn) {
            if (currentIndex != 1) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 1;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.hue_btn) {
            if (currentIndex != 2) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 2;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.saturation_btn) {
            if (currentIndex != 3) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 3;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.exposure_btn) {
            if (currentIndex != 4) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 4;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.shadow_btn) {
            if (currentIndex != 5) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 5;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.temperature_btn) {
            if (currentIndex != 6) {
                boolean previousIsDefault = ((AdjustFilter) filters.get(currentIndex)).isDefault();
                currentIndex = 6;
                this.selectButton(v, previousIsDefault);
            }
        } else if (v.getId() == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (v.getId() == R.id.ok_btn) {
            activity.showProgress(true);
            // The preview is hidden and a progress indicator shown while the filtered bitmap is
            // rendered in the background. The result is delivered on the UI thread, where the
            // activity takes it and the fragment is closed.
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
        } else if (v.getId() == R.id.btn_reset) {
            // Only moves the seek bar to the filter's default; the change callback then updates
            // the filter, labels and preview. If the bar is already at the default, nothing
            // changes.
            int progress = ((AdjustFilter) filters.get(currentIndex)).getDefaultProgress();
            seekBar.setProgress(progress);
        }

    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so programmatic setProgress calls from updateButtons and reset
        // also update the filter.
        synchronized (this) {
            AdjustFilter filter = (AdjustFilter) filters.get(currentIndex);
            filter.setProgress(progress);
            String progressStr = filter.getDefaultProgress() == 50 ? "" + (progress - 50) : "" + progress;
            selectedLabel.setText(progressStr);
            valueText.setText(progressStr);
            gpuImageView.renderFrame();
        }
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
    }
}
