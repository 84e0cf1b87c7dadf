/*
 * Shows the current bitmap from BitmapCache in a CropImageView, with a row of aspect-ratio buttons
 * plus rotate and flip controls. Exactly one ratio button is highlighted at a time: selectedButton
 * tracks it, and setButtonSelected keeps its tint and its selected flag in step. OK starts an
 * asynchronous crop. Its result arrives in onCropImageComplete, which passes a non-null bitmap to
 * the activity and then leaves through onBackPressed, just as Cancel does. The host must be a
 * PhotoEditorActivity, because onAttach casts the context to that type.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.crop.CropImageView;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.lb.library.ScreenUtil;

public class CropFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, CropImageView.OnCropImageCompleteListener {
    /**
     * Set in onAttach. The cast throws ClassCastException if the hosting activity is any other
     * type.
     */
    private PhotoEditorActivity activity;
    private CropImageView cropImageView;
    /**
     * Tint for the highlighted button. Every other ratio button is tinted white.
     */
    private int selectedColor;
    /**
     * The ratio button currently highlighted. It starts as the free-crop button.
     */
    private LinearLayout selectedButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle params) {
        final View view = inflater.inflate(R.layout.fragment_crop, null);
        // Returning true from onTouch consumes touches that land on the fragment's background, so
        // they are not passed on.
        view.setOnTouchListener(this);
        LinearLayout buttons = (LinearLayout) view.findViewById(R.id.image_button_layouts);
        // Center the buttons when they all fit within the screen width
        if (buttons.getChildCount() * activity.getResources().getDimensionPixelSize(R.dimen.image_button_w) < ScreenUtil.getScreenWidth(activity)) {
            // Assumes the button row sits in a FrameLayout. Example: 6 children of 60 px make 360
            // px, which is under a 1080 px screen, so gravity becomes centred; otherwise the row
            // keeps its layout gravity.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttons.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
        }
        // The bitmap is read from the cache once, when the view is created.
        Bitmap bitmap = BitmapCache.getInstance().getCurrentBitmap();
        cropImageView = (CropImageView) view.findViewById(R.id.crop_image_view);
        cropImageView.setOnCropImageCompleteListener(CropFragment.this);
        cropImageView.setImageBitmap(bitmap);
        selectedColor = activity.getResources().getColor(R.color.this_blue);
        LinearLayout btnCropFree = (LinearLayout) view.findViewById(R.id.btn_crop_free);
        btnCropFree.setOnClickListener(this);
        // Free crop starts highlighted. No aspect ratio is pushed to the view here, so it keeps
        // its own starting setting.
        selectedButton = btnCropFree;
        PhotoEditorUtils.setButton(btnCropFree, R.drawable.vector_main_crop,
                R.string.photoeditor_crop_free);
        setButtonSelected(selectedButton, true);
        LinearLayout btnCrop11 = (LinearLayout) view.findViewById(R.id.btn_crop_1_1);
        btnCrop11.setOnClickListener(this);
        PhotoEditorUtils.setButtonText(btnCrop11, R.drawable.vector_crop_1_1, "1:1");
        LinearLayout btnCrop43 = (LinearLayout) view.findViewById(R.id.btn_crop_4_3);
        btnCrop43.setOnClickListener(this);
        PhotoEditorUtils.setButtonText(btnCrop43, R.drawable.vector_crop_4_3, "4:3");
        LinearLayout btnCrop34 = (LinearLayout) view.findViewById(R.id.btn_crop_3_4);
        btnCrop34.setOnClickListener(this);
        PhotoEditorUtils.setButtonText(btnCrop34, R.drawable.vector_crop_3_4, "3:4");
        LinearLayout btnCrop169 = (LinearLayout) view.findViewById(R.id.btn_crop_16_9);
        btnCrop169.setOnClickListener(this);
        PhotoEditorUtils.setButtonText(btnCrop169, R.drawable.vector_crop_16_9, "16:9");
        LinearLayout btnCrop916 = (LinearLayout) view.findViewById(R.id.btn_crop_9_16);
        btnCrop916.setOnClickListener(this);
        PhotoEditorUtils.setButtonText(btnCrop916, R.drawable.vector_crop_9_16, "9:16");
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        view.findViewById(R.id.r_rotate_btn).setOnClickListener(this);
        view.findViewById(R.id.v_flip_btn).setOnClickListener(this);
        view.findViewById(R.id.h_flip_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (id == R.id.ok_btn) {
            // Runs asynchronously; the result comes back through onCropImageComplete, not here.
            cropImageView.getCroppedImageAsync();
        } else if (id == R.id.btn_crop_free) {
            // Free crop turns the fixed ratio off. The two zeros are never read, because
            // selectAspectRatio only reads the ratio when fixedAspect is true.
            selectAspectRatio(v, false, 0, 0);
        } else if (id == R.id.btn_crop_1_1) {
            selectAspectRatio(v, true, 1, 1);
        } else if (id == R.id.btn_crop_4_3) {
            selectAspectRatio(v, true, 4, 3);
        } else if (id == R.id.btn_crop_16_9) {
            selectAspectRatio(v, true, 16, 9);
        } else if (id == R.id.btn_crop_9_16) {
            selectAspectRatio(v, true, 9, 16);
        } else if (id == R.id.btn_crop_3_4) {
            selectAspectRatio(v, true, 3, 4);
        } else if (id == R.id.r_rotate_btn) {
            cropImageView.rotateImage(90);
        } else if (id == R.id.v_flip_btn) {
            cropImageView.flipImageVertically();
        } else if (id == R.id.h_flip_btn) {
            cropImageView.flipImageHorizontally();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Clicks on the already-highlighted button are ignored through isSelected, which
     * setButtonSelected keeps current. When fixedAspect is true, callers must pass two values.
     * Example: the 16:9 button calls setAspectRatio(16, 9).
     */
    public void selectAspectRatio(View v, boolean fixedAspect, int... aspectRatio) {
        if (!v.isSelected()) {
            // The old button must be un-highlighted before selectedButton is overwritten, or it
            // would stay tinted.
            setButtonSelected(selectedButton, false);
            selectedButton = (LinearLayout) v;
            cropImageView.setFixedAspectRatio(fixedAspect);
            if (fixedAspect) {
                cropImageView.setAspectRatio(aspectRatio[0], aspectRatio[1]);
            }
            setButtonSelected(selectedButton, true);
        }
    }

    private void setButtonSelected(LinearLayout button, boolean selected) {
        // Expects child 0 of each button to be an AppCompatImageView and child 1 to be a TextView.
        AppCompatImageView imageView = (AppCompatImageView) button.getChildAt(0);
        int color = selected ? selectedColor : Color.WHITE;
        imageView.setColorFilter(color);
        TextView textView = (TextView) button.getChildAt(1);
        textView.setTextColor(color);
        button.setSelected(selected);
    }

    @Override
    public void onCropImageComplete(CropImageView cropView, CropImageView.CropResult result) {
        // With no bitmap in the result, the edited image is left unchanged, but the fragment still
        // closes.
        if (result.getBitmap() != null) {
            activity.setEditedBitmap(result.getBitmap());
        }
        activity.onBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the listener so a crop that finishes after the view is gone does not call back
        // into this fragment.
        cropImageView.setOnCropImageCompleteListener(null);
    }
}
