/*
 * A screen for applying one of three blur effects to the current photo on a GPU preview. Round
 * blur, linear blur and mosaic sit at indices 0, 1 and 2, and only the selected one is set on the
 * view. A one-finger drag moves the effect, a pinch scales it, and the seek bar sets its strength.
 * Each filter keeps its own progress, so switching filters restores its bar position. OK renders
 * the filtered bitmap off the UI thread for the activity, and reset returns the current filter to
 * 50.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.filter.BlurFilter;
import com.prisario.photoeditor.filter.LinearBlurFilter;
import com.prisario.photoeditor.filter.MosaicFilter;
import com.prisario.photoeditor.filter.RoundBlurFilter;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.photoeditor.view.GPUImageView;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.ScreenUtil;

import java.util.ArrayList;

public class BlurFragment extends Fragment implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    private PhotoEditorActivity activity;

    private GPUImageView gpuImageView;
    private AppCompatSeekBar seekBar;
    private LinearLayout selectedButton;
    private int selectedColor;

    private TextView valueText;

    private BlurFilter currentFilter;
    private ArrayList<BlurFilter> filters;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup viewGroup, Bundle bundle) {
        View layout = inflate.inflate(R.layout.fragment_blur, null);
        // The root consumes all touches so they do not fall through to views below the panel.
        layout.setOnTouchListener(this);

        Bitmap bitmap = BitmapCache.getInstance().getCurrentBitmap();
        selectedColor = activity.getResources().getColor(R.color.this_blue);

        gpuImageView = (GPUImageView) layout.findViewById(R.id.gpuimage);

        // Same aspect fit as the other editors. With a 1000x2000 bitmap in a 1080x1440 box, the
        // width becomes 720; with a 2000x1000 bitmap, the height becomes 540.
        float bmpRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        int screenWidth = ScreenUtil.getScreenWidth(activity);
        float gpuImgHeight = getArguments().getInt("GPU_IMAGE_HEIGHT", 0);
        float screenRatio = gpuImgHeight / screenWidth;
        ViewGroup.LayoutParams lp = gpuImageView.getLayoutParams();

        if (bmpRatio > screenRatio) {
            lp.width = (int) (gpuImgHeight / bmpRatio);
        } else if (bmpRatio < screenRatio) {
            lp.height = (int) (screenWidth * bmpRatio);
        }
        gpuImageView.setLayoutParams(lp);

        gpuImageView.setImage(bitmap);

        filters = new ArrayList<BlurFilter>();
        filters.add(new RoundBlurFilter(activity)); // 0
        filters.add(new LinearBlurFilter(activity)); // 1
        filters.add(new MosaicFilter(activity)); // 2
        currentFilter = filters.get(0);

        gpuImageView.setFilter(currentFilter);
        // Touches on the preview feed both gesture detectors in onTouch.
        gpuImageView.setOnTouchListener(this);

        gestureDetector = new GestureDetector(activity, this);
        scaleDetector = new ScaleGestureDetector(activity, this);

        seekBar = (AppCompatSeekBar) layout.findViewById(R.id.blur_seek_bar);
        // The bar starts at 50 to match the reset value used below; the filters' own starting
        // intensity is not set here.
        seekBar.setProgress(50);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) layout.findViewById(R.id.blur_value_txt);
        valueText.setText("50");

        LinearLayout roundBtn = (LinearLayout) layout.findViewById(R.id.blur_round);
        roundBtn.setOnClickListener(this);
        PhotoEditorUtils.setButton(roundBtn, R.drawable.vector_blur_round, R.string.photoeditor_blur_round);
        selectedButton = roundBtn;

        LinearLayout linearBtn = (LinearLayout) layout.findViewById(R.id.blur_linear);
        linearBtn.setOnClickListener(this);
        PhotoEditorUtils.setButton(linearBtn, R.drawable.vector_blur_linear, R.string.photoeditor_blur_linear);

        LinearLayout mosaicBtn = (LinearLayout) layout.findViewById(R.id.blur_mosaic);
        mosaicBtn.setOnClickListener(this);
        PhotoEditorUtils.setButton(mosaicBtn, R.drawable.vector_blur_mosaic, R.string.photoeditor_mosaic);

        setButtonSelected(selectedButton, true);

        layout.findViewById(R.id.cancel_btn).setOnClickListener(this);
        layout.findViewById(R.id.ok_btn).setOnClickListener(this);
        layout.findViewById(R.id.btn_reset).setOnClickListener(this);
        return layout;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every event goes to both detectors, so a pinch and a drag are both tracked. Returning
        // true keeps the view receiving the rest of the gesture.
        if (view.getId() == R.id.gpuimage) {
            gestureDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.blur_round) {
            // The flag passed is true only when a different filter type is tapped, so tapping the
            // active button just redraws its highlight.
            this.selectFilter(!(currentFilter instanceof RoundBlurFilter), 0, v);
        } else if (v.getId() == R.id.blur_linear) {
            this.selectFilter(!(currentFilter instanceof LinearBlurFilter), 1, v);
        } else if (v.getId() == R.id.blur_mosaic) {
            this.selectFilter(!(currentFilter instanceof MosaicFilter), 2, v);
        } else if (v.getId() == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (v.getId() == R.id.ok_btn) {
            // The preview is hidden while the filtered bitmap is produced in the background. It is
            // then given to the activity on the UI thread before the fragment closes.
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
        } else if (v.getId() == R.id.btn_reset) {
            // Returns early when the label already reads 50. Otherwise the values are set by hand,
            // because the seek bar callback ignores changes not made by the user.
            if ("50".contentEquals(valueText.getText()))
                return;
            seekBar.setProgress(50);
            valueText.setText("50");
            currentFilter.setProgress(50);
            if (currentFilter instanceof MosaicFilter) {
                // Mosaic uses a tiny intensity scale: progress 50 gives 51/5000 = 0.0102, while
                // the other blurs take 50 directly.
                currentFilter.setIntensity((50 + 1) / 5000.0f);
            } else {
                currentFilter.setIntensity(50.0f);
            }
            gpuImageView.renderFrame();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so programmatic setProgress calls in reset and selectFilter
        // leave the filter unchanged.
        if (fromUser) {
            synchronized (this) {
                valueText.setText("" + progress);
                if (currentFilter instanceof MosaicFilter) {
                    // Maps 0..100 to a small positive mosaic intensity. Progress 0 gives 0.0002
                    // and 99 gives 0.02, and the +1 keeps it above zero.
                    currentFilter.setIntensity((progress + 1) / 5000.0f);
                } else {
                    currentFilter.setIntensity(progress);
                }
                currentFilter.setProgress(progress);
                gpuImageView.renderFrame();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        synchronized (this) {
            // Only single-finger scrolls move the effect, so a pinch does not also pan it. The
            // distances are the movement since the previous scroll event.
            if (e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                currentFilter.translate(distanceX, distanceY);
                gpuImageView.renderFrame();
            }
            return true;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        synchronized (this) {
            // Passes the relative change in size: a factor of 1.05 becomes 0.05 and 0.95 becomes
            // -0.05.
            currentFilter.scale(detector.getScaleFactor() - 1);
            gpuImageView.renderFrame();
            return true;
        }
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true makes the detector keep reporting onScale for this pinch.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    private void setButtonSelected(LinearLayout button, boolean isSelected) {
        // Blur buttons hold the icon at child 0 and the name at child 1.
        AppCompatImageView icon = (AppCompatImageView) button.getChildAt(0);
        int color = isSelected ? selectedColor : 0xffffffff;
        icon.setColorFilter(color);
        TextView text = (TextView) button.getChildAt(1);
        text.setTextColor(color);
        button.setSelected(isSelected);
    }

    /**
     * Setting the bar from the new filter's stored progress does not touch the filter, because
     * onProgressChanged ignores non-user changes. The highlight always moves to the tapped button.
     */
    public void selectFilter(boolean isCheck, int index, View v) {
        if (isCheck) {
            currentFilter = filters.get(index);
            gpuImageView.setFilter(currentFilter);
            seekBar.setProgress(currentFilter.getProgress());
            valueText.setText("" + currentFilter.getProgress());
        }

        setButtonSelected(selectedButton, false);
        selectedButton = (LinearLayout) v;
        setButtonSelected(selectedButton, true);
    }
}
