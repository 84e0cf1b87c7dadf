/*
 * Lets the user place text stickers on the bitmap taken from BitmapCache, style them, and hand the
 * merged result back to PhotoEditorActivity. onCreateView fits the StickerView to the bitmap's
 * aspect ratio, wires the tool buttons and adds one default sticker shortly afterwards. Tapping a
 * sticker opens an edit field whose TextWatcher writes each change into the sticker stored as the
 * field's tag. Three ViewStubs (bubble backgrounds, colors, text style) are inflated on first show
 * and wired in onInflate, and all of them share one onClick dispatcher. Shared state includes
 * selectedBackground, selectedColorView and the suppressTextWatcher flag, and OK renders the
 * stickers at the source size on a background task.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.model.download.DownloadConfig;
import com.prisario.photoeditor.model.download.DownloadListener;
import com.prisario.photoeditor.model.download.DownloadManager;
import com.prisario.photoeditor.model.download.DownloadProgressView;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.sticker.DeleteIconEvent;
import com.prisario.photoeditor.photoeditor.sticker.RotateIconEvent;
import com.prisario.photoeditor.photoeditor.sticker.Sticker;
import com.prisario.photoeditor.photoeditor.sticker.StickerIcon;
import com.prisario.photoeditor.photoeditor.sticker.StickerView;
import com.prisario.photoeditor.photoeditor.sticker.TextSticker;
import com.prisario.photoeditor.photoeditor.util.PhotoEditorUtils;
import com.prisario.photoeditor.photoeditor.util.SoftKeyboardWatcher;
import com.prisario.photoeditor.photoeditor.view.ColorSeekBar;
import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.DensityUtil;
import com.lb.library.InputMethodUtils;
import com.lb.library.ToastUtil;

import java.util.Arrays;

/**
 * The fragment is itself the listener for clicks, touches, text edits, stub inflation and the
 * color seek bar, so a single onClick switches on view ids from both the main layout and every
 * inflated stub.
 */
public class TextStickerFragment extends Fragment implements TextWatcher, View.OnClickListener, View.OnTouchListener,
    ViewStub.OnInflateListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set in onAttach by casting the context, so the fragment can only be attached to a
     * PhotoEditorActivity; it is the context for resources, toasts and dp conversion throughout.
     */
    private PhotoEditorActivity activity;
    private StickerView stickerView;
    /**
     * Its width and height decide both the on-screen aspect of the sticker view and the pixel size
     * of the bitmap produced on OK; it is handed back unchanged when no sticker exists.
     */
    private Bitmap sourceBitmap;

    /**
     * Overlay with the text field, shown when a sticker is clicked and hidden again when the soft
     * keyboard closes.
     */
    private View editTextLayout;
    private AppCompatEditText editText;
    /**
     * True only while the code itself calls setText on the field, so onTextChanged does not copy
     * that text into the sticker being edited.
     */
    private boolean suppressTextWatcher;
    /**
     * Drawable id of the last chosen bubble; sticker_background0 means the plain transparent look.
     * The add button uses it to pick the kind of new sticker, and the adapter uses it to frame the
     * selected item.
     */
    private int selectedBackground;

    /**
     * Main tool row; while a sub-panel is open it is invisible, and the cancel button tests its
     * visibility to decide between leaving and closing the panel.
     */
    private View buttonLayout;
    private AppCompatImageView cancelButton;
    private View okButton;

    /**
     * Each stub is inflated the first time it is made visible, and onInflate then connects its
     * controls.
     */
    private ViewStub bubbleBackgroundStub;
    private BackgroundAdapter bgAdapter;

    private ViewStub textColorStub;
    /**
     * Whichever of the three color labels is active; onProgressChanged reads it to choose the
     * property the seek bar recolors. Null until the color stub is inflated, then starts as
     * textColorView.
     */
    private View selectedColorView;
    private View textColorView;
    private View backgroundColorView;
    private View shadowColorView;
    private ColorSeekBar colorSeekBar;

    private ViewStub textStyleStub;


    /**
     * Assigned when the text style stub is inflated; the font buttons that use them only exist
     * after that inflation.
     */
    private DownloadProgressView font1Progress;
    private DownloadProgressView font2Progress;

    /**
     * Bridges DownloadManager events to the progress view of one font. It sets state 2 on start
     * and progress, 3 on success and 0 on failure; onClick elsewhere treats a font whose state is
     * 3 as ready to apply without downloading.
     */
    class DownloadCallback implements DownloadListener {
        DownloadProgressView progressView;
        String fontName;

        DownloadCallback(DownloadProgressView progressView, String fontName) {
            this.progressView = progressView;
            this.fontName = fontName;
        }

        @Override
        public void onDownloadStart(String name) {
            // Events for a name other than this callback's fontName are ignored.
            if (name.equals(fontName)) {
                progressView.setState(2);
                progressView.setProgress(0f);
            }
        }

        @Override
        public void onDownloadProgress(String name, long downloaded, long total) {
            if (name.equals(fontName)) {
                progressView.setState(2);
                // Progress is the downloaded fraction as a float, e.g. 512 of 2048 bytes gives
                // 0.25.
                progressView.setProgress((float) downloaded / total);
            }
        }

        @Override
        public void onDownloadEnd(String name, boolean success) {
            if (name.equals(fontName)) {
                if (success) {
                    progressView.setState(3);
                    ToastUtil.show(activity, R.string.download_succeed);
                    // A finished download is applied at once to whichever sticker is selected at
                    // that moment, or shows the no-selection toast if none is.
                    applyFont(name);
                } else {
                    progressView.setState(0);
                    ToastUtil.show(activity, R.string.download_failed);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the root element's layout_
        // attributes.
        View layout = inflater.inflate(R.layout.fragment_text_sticker, null);
        // The root consumes every touch (onTouch returns true), so touches on empty areas do not
        // reach views underneath the fragment.
        layout.setOnTouchListener(this);
        sourceBitmap = BitmapCache.getInstance().getCurrentBitmap();
        ImageView imageView = layout.findViewById(R.id.sticker_text_image);
        imageView.setImageBitmap(sourceBitmap);
        selectedBackground = R.drawable.sticker_background0;

        stickerView = layout.findViewById(R.id.sticker_text_view);
        stickerView.setMinDistance(DensityUtil.dp2px(activity, 88));
        // Posted so it runs after layout, when the view's real size is known. The view is shrunk
        // along one axis to match the bitmap: a 1000x2000 bitmap (ratio 2.0) in a 1080x1600 view
        // (ratio about 1.48) takes the first branch and becomes 800 wide and 1600 high. Equal
        // ratios leave the size alone.
        stickerView.post(new Runnable() {
            @Override
            public void run() {
                float ratio = ((float) sourceBitmap.getHeight()) / sourceBitmap.getWidth();
                int viewWidth = stickerView.getWidth();
                int viewHeight = stickerView.getHeight();
                float viewRatio = ((float) viewHeight) / viewWidth;
                ViewGroup.LayoutParams params = stickerView.getLayoutParams();
                if (ratio > viewRatio) {
                    params.width = (int) (viewHeight / ratio);
                } else if (ratio < viewRatio) {
                    params.height = (int) (viewWidth * ratio);
                }
                stickerView.setLayoutParams(params);
            }
        });
        Resources resources = activity.getResources();
        // Both corner icons get a 10dp radius; one deletes the sticker and one rotates it through
        // their icon events.
        int iconSize = DensityUtil.dp2px(activity, 10);
        StickerIcon close = new StickerIcon(
            VectorDrawableCompat.create(resources, R.drawable.vector_sticker_delete, null), 0);
        close.setIconRadius(iconSize);
        close.setIconEvent(new DeleteIconEvent());

        StickerIcon rotate = new StickerIcon(
            VectorDrawableCompat.create(resources, R.drawable.vector_sticker_rotate, null), 3);
        rotate.setIconRadius(iconSize);
        rotate.setIconEvent(new RotateIconEvent());

        stickerView.setIcons(Arrays.asList(close, rotate));
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        // stickerListener is a field initializer, so it is already set when this runs even though
        // it is declared further down.
        stickerView.setOnStickerListener(stickerListener);

        cancelButton = layout.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(this);
        okButton = layout.findViewById(R.id.ok_btn);
        okButton.setOnClickListener(this);

        editTextLayout = layout.findViewById(R.id.edit_text_layout);
        // Tapping the overlay around the field hides the keyboard, which in turn lets the keyboard
        // watcher close the overlay.
        editTextLayout.setOnClickListener(this);
        editText = layout.findViewById(R.id.edit_text);
        editText.addTextChangedListener(this);


        LinearLayout addTextButton = layout.findViewById(R.id.text_add);
        addTextButton.setOnClickListener(this);
        PhotoEditorUtils.setButton(addTextButton, R.drawable.vector_text_sticker_add, R.string.photoeditor_add);

        LinearLayout bubbleButton = layout.findViewById(R.id.bubble_background);
        bubbleButton.setOnClickListener(this);
        PhotoEditorUtils.setButton(bubbleButton, R.drawable.vector_text_sticker_bubble, R.string.photoeditor_bubble);

        LinearLayout textColorButton = layout.findViewById(R.id.sticker_color);
        textColorButton.setOnClickListener(this);
        PhotoEditorUtils.setButton(textColorButton, R.drawable.vector_text_sticker_color, R.string.photoeditor_color);

        LinearLayout textStyleButton = layout.findViewById(R.id.text_style);
        textStyleButton.setOnClickListener(this);
        PhotoEditorUtils.setButton(textStyleButton, R.drawable.vector_text_sticker_style, R.string.photoeditor_style);

        buttonLayout = layout.findViewById(R.id.btn_layout);

        // Inflate listeners are set before any stub is shown, so onInflate runs for each stub on
        // its first appearance.
        bubbleBackgroundStub = layout.findViewById(R.id.add_text_bg_layout);
        bubbleBackgroundStub.setOnInflateListener(this);
        textColorStub = layout.findViewById(R.id.text_color_layout);
        textColorStub.setOnInflateListener(this);
        textStyleStub = layout.findViewById(R.id.text_style_layout);
        textStyleStub.setOnInflateListener(this);

        // When the keyboard closes while the edit overlay is visible, the overlay is hidden and
        // the field emptied; the flag around setText keeps that empty string out of the sticker,
        // so it keeps its text.
        SoftKeyboardWatcher.watch(activity, new SoftKeyboardWatcher.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown(int height) {

            }

            @Override
            public void onKeyboardHidden(int height) {
                if (editTextLayout.isShown()) {
                    editTextLayout.setVisibility(View.INVISIBLE);
                    suppressTextWatcher = true;
                    editText.setText("");
                    suppressTextWatcher = false;
                }
            }
        });
        suppressTextWatcher = false;

        // The default sticker is added in a delayed post, which runs after the resize posted
        // above, since that one was queued with no delay.
        stickerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                stickerView.addSticker(createDefaultSticker());
            }
        }, 50);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops text events reaching this fragment once its views are gone and releases the
        // DownloadManager.
        editText.removeTextChangedListener(this);
        DownloadManager.release();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.edit_text_layout) {
            // Hiding the keyboard here lets the keyboard watcher close the overlay and clear the
            // field.
            InputMethodUtils.hideSoftInput(editText, activity);

        } else if (id == R.id.cancel_btn) {
            // With the main row visible this leaves the screen; otherwise a sub-panel is open, so
            // every stub is hidden (GONE does not inflate a stub that was never shown), the row
            // returns and the cancel icon goes back to the close shape.
            if (buttonLayout.isShown()) {
                activity.onBackPressed();
            } else {
                buttonLayout.setVisibility(View.VISIBLE);
                textColorStub.setVisibility(View.GONE);
                textStyleStub.setVisibility(View.GONE);
                bubbleBackgroundStub.setVisibility(View.GONE);

                cancelButton.setImageResource(R.drawable.vector_close);
                okButton.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.ok_btn) {
            // With no stickers the source bitmap is returned directly. Otherwise the progress
            // indicator is shown, the stickers are rendered off the UI thread, and the result is
            // set and the screen closed back on the UI thread.
            if (stickerView.getStickerCount() > 0) {
                activity.showProgress(true);
                BackgroundTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Rendered at the source bitmap's pixel size, not at the on-screen size of
                        // the sticker view, so the output keeps the original resolution.
                        final Bitmap bitmap = stickerView.createBitmap(
                            sourceBitmap.getWidth(), sourceBitmap.getHeight());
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

            } else {
                activity.setEditedBitmap(sourceBitmap);
                activity.onBackPressed();
            }

        } else if (id == R.id.text_add) {
            // Seven stickers is the limit; at that count the add button shows tips instead. A new
            // sticker follows the current bubble choice, plain for sticker_background0.
            if (stickerView.getStickerCount() >= 7) {
                PhotoEditorUtils.showStickerTips(stickerView.getContext());
            } else {
                if (selectedBackground == R.drawable.sticker_background0) {
                    stickerView.addSticker(createDefaultSticker());
                } else {
                    stickerView.addSticker(createBackgroundSticker(null, selectedBackground));
                }
            }

        } else if (id == R.id.bubble_background) {
            // Making the stub visible inflates it the first time. The main row is hidden in a
            // later post, and the cancel icon turns into a back arrow with OK hidden, so the next
            // cancel tap closes this panel instead of leaving.
            bubbleBackgroundStub.setVisibility(View.VISIBLE);
            buttonLayout.post(new Runnable() {
                @Override
                public void run() {
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
            });
            cancelButton.setImageResource(R.drawable.vector_back_white);
            okButton.setVisibility(View.INVISIBLE);

        } else if (id == R.id.sticker_color) {
            textColorStub.setVisibility(View.VISIBLE);
            buttonLayout.post(new Runnable() {
                @Override
                public void run() {
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
            });
            cancelButton.setImageResource(R.drawable.vector_back_white);
            okButton.setVisibility(View.INVISIBLE);

        } else if (id == R.id.text_style) {
            textStyleStub.setVisibility(View.VISIBLE);
            buttonLayout.post(new Runnable() {
                @Override
                public void run() {
                    buttonLayout.setVisibility(View.INVISIBLE);
                }
            });
            cancelButton.setImageResource(R.drawable.vector_back_white);
            okButton.setVisibility(View.INVISIBLE);

        } else if (id == R.id.text_color
            || id == R.id.background_color
            || id == R.id.shadow_color) {
            // The three labels act as a single choice: tapping the current one does nothing.
            // Otherwise the old label goes back to white and the new one is highlighted.
            if (selectedColorView == v) {
                return;
            }
            ((TextView) selectedColorView).setTextColor(Color.WHITE);
            // Only the target of the seek bar changes here; the sticker's colors stay as they are
            // until the bar is moved.
            selectedColorView = v;
            ((TextView) v).setTextColor(activity.getResources().getColor(R.color.this_blue));

        } else if (id == R.id.alignment_center) {
            // Stickers added in this fragment are TextStickers, which the cast relies on.
            // resizeText recomputes the sticker after the alignment change, and invalidate
            // redraws; with nothing selected a throttled toast appears instead.
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                stickerConfig.setTextAlign(Layout.Alignment.ALIGN_CENTER).resizeText();
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }
        } else if (id == R.id.alignment_left) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                stickerConfig.setTextAlign(Layout.Alignment.ALIGN_NORMAL).resizeText();
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.alignment_right) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                stickerConfig.setTextAlign(Layout.Alignment.ALIGN_OPPOSITE).resizeText();
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.underline) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                // Toggles underline on the selected sticker; no resize is done for this change.
                stickerConfig.setUnderline(!stickerConfig.isUnderline());
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.text_normal) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                // Resets typeface, bold and italic to plain; alignment and underline are left as
                // they are.
                stickerConfig.setTypeface(null);
                stickerConfig.setBold(false);
                stickerConfig.setItalic(false);
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.text_italic) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                stickerConfig.setItalic(!stickerConfig.isItalic());
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.text_bold) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig != null) {
                stickerConfig.setBold(!stickerConfig.isBold());
                stickerView.invalidate();
            } else {
                showNoSelectionToast(true);
            }

        } else if (id == R.id.text_font1) {
            // Any state other than 3 starts a download with a fresh callback that applies the font
            // on success; state 3 applies the downloaded file straight away.
            if (DownloadManager.getState(DownloadConfig.FONT_CRAFTY_GIRLS) != 3) {
                DownloadManager.download(DownloadConfig.FONT_CRAFTY_GIRLS,
                    new DownloadCallback(font1Progress, DownloadConfig.FONT_CRAFTY_GIRLS));
            } else {
                applyFont(DownloadConfig.FONT_CRAFTY_GIRLS);
            }

        } else if (id == R.id.text_font2) {
            if (DownloadManager.getState(DownloadConfig.FONT_ZEYADA) != 3) {
                DownloadManager.download(DownloadConfig.FONT_ZEYADA,
                    new DownloadCallback(font2Progress, DownloadConfig.FONT_ZEYADA));
            } else {
                applyFont(DownloadConfig.FONT_ZEYADA);
            }
        }
    }

    /**
     * Builds a Typeface from the downloaded file on every call and sets it on the selected
     * sticker; with no selection only the toast is shown.
     */
    private void applyFont(String fontName) {
        TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
        if (stickerConfig != null) {
            String path = DownloadManager.getFilePath(fontName);
            stickerConfig.setTypeface(Typeface.createFromFile(path));
            stickerView.invalidate();
        } else {
            showNoSelectionToast(true);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Programmatic setText calls run with this flag set and are skipped here.
        if (suppressTextWatcher) {
            return;
        }
        // The sticker comes from the tag set in onStickerClicked; until a sticker has been clicked
        // the tag is null and typing changes nothing. Each change replaces the sticker's whole
        // text and resizes it.
        TextSticker stickerConfig = (TextSticker) editText.getTag();
        if (stickerConfig != null) {
            stickerConfig.setText(s.toString()).resizeText();
            stickerView.invalidate();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only onStickerClicked acts; the other callbacks are intentionally empty.
     */
    private StickerView.OnStickerListener stickerListener = new StickerView.OnStickerListener() {
        @Override
        public void onStickerAdded(Sticker stickerConfig) {
        }

        @Override
        public void onStickerDeleted(Sticker stickerConfig) {
        }

        @Override
        public void onStickerDoubleTapped(Sticker stickerConfig) {
        }

        @Override
        public void onStickerDragged(Sticker stickerConfig) {
        }

        @Override
        public void onStickerZoomed(Sticker stickerConfig) {
        }

        @Override
        public void onStickerFlipped(Sticker stickerConfig) {
        }

        @Override
        public void onStickerTouch(MotionEvent e) {
        }

        @Override
        public void onStickerClicked(Sticker stickerConfig, boolean deleteBySticker) {
            // A click flagged as part of a deletion is ignored, so removing a sticker does not
            // open the editor.
            if (deleteBySticker) {
                return;
            }
            // Visibility, focus and tag are set before the text is loaded, so onTextChanged later
            // finds the right sticker.
            editTextLayout.setVisibility(View.VISIBLE);
            editText.requestFocus();
            editText.setTag(stickerConfig);
            suppressTextWatcher = true;
            String text = ((TextSticker) stickerConfig).getText();
            // The field is only filled when the sticker shows real text; a sticker still showing
            // the hint string or empty text opens with an empty field, and the hint stays in the
            // sticker until the user types.
            if (!activity.getString(R.string.photoeditor_sticker_text_hint1).equals(text) && !TextUtils.isEmpty(text)) {
                editText.setText(text);
                editText.setSelection(text.length());
            }
            suppressTextWatcher = false;
            final InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Posted so the keyboard request runs after the visibility and focus changes above
            // have been handled.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(editText, 0);
                }
            });
        }

    };


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, as set up on the root layout.
        return true;
    }

    /**
     * Plain sticker: a transparent 150x50dp background with 4dp padding, white 18-size centered
     * hint text. Choosing the first bubble item restores these same values, so the two must stay
     * in step.
     */
    public TextSticker createDefaultSticker() {
        GradientDrawable bgDrawable = new GradientDrawable();
        bgDrawable.setColor(Color.TRANSPARENT);
        bgDrawable.setSize(DensityUtil.dp2px(activity, 150), DensityUtil.dp2px(activity, 50));
        return new TextSticker(activity, bgDrawable, DensityUtil.dp2px(activity, 4))
            .setText(activity.getString(R.string.photoeditor_sticker_text_hint1))
            .setTextColor(Color.WHITE)
            .setTextSize(18.0F)
            .setTextAlign(Layout.Alignment.ALIGN_CENTER)
            .resizeText();
    }

    /**
     * Builds or restyles a bubble sticker. Every side starts at 12dp and each known background
     * overrides some sides; sticker_background3, for instance, ends with left 12, top 12, right 48
     * and bottom 66dp. Unlisted ids keep 12dp all round.
     */
    public TextSticker createBackgroundSticker(TextSticker sticker, int backgroundId) {
        // mutate gives this sticker its own drawable state, so changes to it do not spread to
        // other users of the same resource.
        Drawable drawable = ContextCompat.getDrawable(activity, backgroundId).mutate();
        int paddingLeft = DensityUtil.dp2px(activity, 12);
        int paddingTop = paddingLeft;
        int paddingRight = paddingLeft;
        int paddingBottom = paddingLeft;
        if (backgroundId == R.drawable.sticker_background1) {
            paddingLeft = DensityUtil.dp2px(activity, 18);
            paddingRight = DensityUtil.dp2px(activity, 44);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background2) {
            paddingTop = DensityUtil.dp2px(activity, 16);
            paddingLeft = paddingTop;
            paddingRight = DensityUtil.dp2px(activity, 32);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background3) {
            paddingRight = DensityUtil.dp2px(activity, 48);
            paddingBottom = DensityUtil.dp2px(activity, 66);
        } else if (backgroundId == R.drawable.sticker_background4) {
            paddingRight = DensityUtil.dp2px(activity, 50);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background5) {
            paddingLeft = DensityUtil.dp2px(activity, 24);
            paddingRight = DensityUtil.dp2px(activity, 56);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background6) {
            paddingTop = DensityUtil.dp2px(activity, 20);
            paddingRight = DensityUtil.dp2px(activity, 56);
            paddingBottom = DensityUtil.dp2px(activity, 64);
        } else if (backgroundId == R.drawable.sticker_background7) {
            paddingLeft = DensityUtil.dp2px(activity, 16);
            paddingTop = DensityUtil.dp2px(activity, 18);
            paddingRight = DensityUtil.dp2px(activity, 44);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background8) {
            paddingLeft = DensityUtil.dp2px(activity, 32);
            paddingTop = paddingLeft;
            paddingRight = DensityUtil.dp2px(activity, 56);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background9) {
            paddingBottom = DensityUtil.dp2px(activity, 54);
            paddingRight = DensityUtil.dp2px(activity, 72);
        } else if (backgroundId == R.drawable.sticker_background10) {
            paddingLeft = DensityUtil.dp2px(activity, 20);
            paddingTop = paddingLeft;
            paddingRight = DensityUtil.dp2px(activity, 54);
            paddingBottom = DensityUtil.dp2px(activity, 41);
        } else if (backgroundId == R.drawable.sticker_background11) {
            paddingLeft = DensityUtil.dp2px(activity, 28);
            paddingTop = DensityUtil.dp2px(activity, 20);
            paddingRight = DensityUtil.dp2px(activity, 48);
            paddingBottom = paddingRight;
        } else if (backgroundId == R.drawable.sticker_background12) {
            paddingLeft = DensityUtil.dp2px(activity, 16);
            paddingTop = paddingLeft;
            paddingRight = DensityUtil.dp2px(activity, 32);
            paddingBottom = DensityUtil.dp2px(activity, 56);
        } else if (backgroundId == R.drawable.sticker_background13) {
            paddingLeft = DensityUtil.dp2px(activity, 24);
            paddingTop = paddingLeft;
            paddingRight = DensityUtil.dp2px(activity, 50);
            paddingBottom = DensityUtil.dp2px(activity, 48);
        } else if (backgroundId == R.drawable.sticker_background14) {
            paddingRight = DensityUtil.dp2px(activity, 60);
            paddingBottom = paddingRight;
        }

        int textColor;
        // Backgrounds 1 to 4 and 6 to 8 get the preset color; 5, 9 to 14 and any other id get
        // white text.
        if (backgroundId == R.drawable.sticker_background1
            || backgroundId == R.drawable.sticker_background2
            || backgroundId == R.drawable.sticker_background3
            || backgroundId == R.drawable.sticker_background4
            || backgroundId == R.drawable.sticker_background6
            || backgroundId == R.drawable.sticker_background7
            || backgroundId == R.drawable.sticker_background8) {
            textColor = activity.getResources().getColor(R.color.color_picker_preset_color4);
        } else {
            textColor = Color.WHITE;
        }
        // With no sticker a new one is made with the hint text at size 16, centered and resized.
        if (sticker == null) {
            return new TextSticker(activity, drawable, paddingLeft, paddingTop, paddingRight, paddingBottom)
                .setText(activity.getString(R.string.photoeditor_sticker_text_hint1))
                .setTextColor(textColor)
                .setTextSize(16.0F)
                .setTextAlign(Layout.Alignment.ALIGN_CENTER)
                .resizeText();
        } else {
            // An existing sticker keeps its text, alignment and style; only color, size 16 and
            // background change, and the caller must call resizeText afterwards.
            return sticker.setTextColor(textColor).setTextSize(16.0F)
                .setBackgroundDrawable(drawable, paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        // Called once per stub on its first inflation, so every view lookup and listener set here
        // happens a single time.
        int id = stub.getId();
        if (id == R.id.add_text_bg_layout) {
            RecyclerView recyclerView = inflated.findViewById(R.id.sticker_bg_recycler_view);
            // Each item gets the spacing on both sides, so neighbours are two spacings apart and
            // the list ends are one spacing from the edge.
            final int spacing = activity.getResources().getDimensionPixelSize(R.dimen.recycler_view_item_space);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    outRect.left = spacing;
                    outRect.right = spacing;
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // bgAdapter is assigned here, and every holder reads its arrays through it, which
            // works because holders are only created after this line.
            bgAdapter = new BackgroundAdapter();
            recyclerView.setAdapter(bgAdapter);

        } else if (id == R.id.text_color_layout) {
            textColorView = inflated.findViewById(R.id.text_color);
            textColorView.setOnClickListener(this);
            backgroundColorView = inflated.findViewById(R.id.background_color);
            backgroundColorView.setOnClickListener(this);
            shadowColorView = inflated.findViewById(R.id.shadow_color);
            shadowColorView.setOnClickListener(this);
            colorSeekBar = inflated.findViewById(R.id.color_seek_bar);
            colorSeekBar.setOnSeekBarChangeListener(this);
            ((TextView) textColorView).setTextColor(activity.getResources().getColor(R.color.this_blue));
            selectedColorView = textColorView;

        } else if (id == R.id.text_style_layout) {
            LinearLayout alignCenter = inflated.findViewById(R.id.alignment_center);
            alignCenter.setOnClickListener(this);
            PhotoEditorUtils.setButton(alignCenter, R.drawable.vector_text_sticker_alignment_center, R.string.photoeditor_alignment_center);
            LinearLayout alignLeft = inflated.findViewById(R.id.alignment_left);
            alignLeft.setOnClickListener(this);
            PhotoEditorUtils.setButton(alignLeft, R.drawable.vector_text_sticker_align_left, R.string.photoeditor_alignment_left);
            LinearLayout alignRight = inflated.findViewById(R.id.alignment_right);
            alignRight.setOnClickListener(this);
            PhotoEditorUtils.setButton(alignRight, R.drawable.vector_text_sticker_align_right, R.string.photoeditor_alignment_right);
            LinearLayout underline = inflated.findViewById(R.id.underline);
            underline.setOnClickListener(this);
            PhotoEditorUtils.setButton(underline, R.drawable.vector_text_sticker_underline, R.string.photoeditor_underline);
            LinearLayout textNormal = inflated.findViewById(R.id.text_normal);
            textNormal.setOnClickListener(this);
            PhotoEditorUtils.setButton(textNormal, R.drawable.vector_text_sticker_normal_text, R.string.photoeditor_normal);
            LinearLayout textBold = inflated.findViewById(R.id.text_bold);
            textBold.setOnClickListener(this);
            PhotoEditorUtils.setButton(textBold, R.drawable.vector_text_sticker_bold, R.string.photoeditor_bold);
            LinearLayout textItalic = inflated.findViewById(R.id.text_italic);
            textItalic.setOnClickListener(this);
            PhotoEditorUtils.setButton(textItalic, R.drawable.vector_text_sticker_italic, R.string.photoeditor_italic);
            LinearLayout textFont1 = inflated.findViewById(R.id.text_font1);
            textFont1.setOnClickListener(this);
            PhotoEditorUtils.setButton(textFont1, R.drawable.vector_text_sticker_font_crafty_girls, R.string.photoeditor_font1);
            font1Progress = inflated.findViewById(R.id.download_progress1);
            // Each progress view starts from DownloadManager's current state for its font and is
            // registered with it as a listener, so it keeps showing that font's download events
            // after the panel opens.
            font1Progress.setState(DownloadManager.getState(DownloadConfig.FONT_CRAFTY_GIRLS));
            DownloadManager.addListener(DownloadConfig.FONT_CRAFTY_GIRLS,
                new DownloadCallback(font1Progress, DownloadConfig.FONT_CRAFTY_GIRLS));
            LinearLayout textFont2 = inflated.findViewById(R.id.text_font2);
            textFont2.setOnClickListener(this);
            PhotoEditorUtils.setButton(textFont2, R.drawable.vector_text_sticker_font_zeyada, R.string.photoeditor_font2);
            font2Progress = inflated.findViewById(R.id.download_progress2);
            font2Progress.setState(DownloadManager.getState(DownloadConfig.FONT_ZEYADA));
            DownloadManager.addListener(DownloadConfig.FONT_ZEYADA,
                new DownloadCallback(font2Progress, DownloadConfig.FONT_ZEYADA));
        }
    }

    /**
     * Lists the bubble choices through two parallel arrays of equal length: backgroundIds holds
     * what is applied to a sticker and defaultIds the preview icon at the same index. Index 0 is
     * sticker_background0 in both, the plain choice.
     */
    private class BackgroundAdapter extends RecyclerView.Adapter {

        private final int[] backgroundIds = {
            R.drawable.sticker_background0,
            R.drawable.sticker_background1,
            R.drawable.sticker_background2,
            R.drawable.sticker_background3,
            R.drawable.sticker_background4,
            R.drawable.sticker_background5,
            R.drawable.sticker_background6,
            R.drawable.sticker_background7,
            R.drawable.sticker_background8,
            R.drawable.sticker_background9,
            R.drawable.sticker_background10,
            R.drawable.sticker_background11,
            R.drawable.sticker_background12,
            R.drawable.sticker_background13,
            R.drawable.sticker_background14};

        private final int[] defaultIds = {
            R.drawable.sticker_background0,
            R.drawable.sticker_background_default1,
            R.drawable.sticker_background_default2,
            R.drawable.sticker_background_default3,
            R.drawable.sticker_background_default4,
            R.drawable.sticker_background_default5,
            R.drawable.sticker_background_default6,
            R.drawable.sticker_background_default7,
            R.drawable.sticker_background_default8,
            R.drawable.sticker_background_default9,
            R.drawable.sticker_background_default10,
            R.drawable.sticker_background_default11,
            R.drawable.sticker_background_default12,
            R.drawable.sticker_background_default13,
            R.drawable.sticker_background_default14};

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((BackgroundViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // The count comes from backgroundIds, so defaultIds must be at least as long for
            // bindBackground to stay in range.
            return backgroundIds.length;
        }

        public BackgroundViewHolder createHolder(ViewGroup parent, int viewType) {
            return new BackgroundViewHolder(LayoutInflater.from(activity).inflate(
                R.layout.text_sticker_bg_item, parent, false));
        }

        public void bindHolder(BackgroundViewHolder holder, int position) {
            holder.bindBackground(position);
        }
    }

    /**
     * bgId is the background of the last bound position, which onClick applies; bgDrawable is
     * reused across binds as the item's rounded tile.
     */
    private class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private int bgId;
        private final GradientDrawable bgDrawable;

        public BackgroundViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.sticker_bg_icon);
            itemView.setOnClickListener(this);
            bgDrawable = new GradientDrawable();
            bgDrawable.setCornerRadius(DensityUtil.dp2px(activity, 3));
        }

        public void bindBackground(int position) {
            int bgColor;
            // Tile colors cycle through four entries by position: 0, 4, 8 and 12 use color1, 1, 5,
            // 9 and 13 use color0, and so on. The default branch is not reached for non-negative
            // positions.
            switch (position % 4) {
                case 0:
                    bgColor = activity.getResources().getColor(R.color.sticker_bg_color1);
                    break;
                case 1:
                    bgColor = activity.getResources().getColor(R.color.sticker_bg_color0);
                    break;
                case 2:
                    bgColor = activity.getResources().getColor(R.color.sticker_bg_color2);
                    break;
                case 3:
                    bgColor = activity.getResources().getColor(R.color.sticker_bg_color3);
                    break;
                default:
                    bgColor = Color.WHITE;
            }
            bgDrawable.setColor(bgColor);
            itemView.setBackground(bgDrawable);

            // The item matching selectedBackground gets the frame foreground; the cast needs the
            // item layout's root to be a FrameLayout.
            bgId = bgAdapter.backgroundIds[position];
            if (bgId == selectedBackground) {
                ((FrameLayout) itemView).setForeground(
                    ContextCompat.getDrawable(activity, R.drawable.sticker_text_bubble_frame));
            } else {
                ((FrameLayout) itemView).setForeground(null);
            }
            icon.setImageResource(bgAdapter.defaultIds[position]);
        }

        @Override
        public void onClick(View v) {
            // With stickers present but none selected, the toast shows and selectedBackground is
            // left unchanged. With no stickers, a new sticker in this style is added. With a
            // selection, that sticker is restyled.
            Sticker currentStickerConfig = stickerView.getCurrentSticker();
            if (currentStickerConfig == null) {
                if (stickerView.getStickerCount() != 0) {
                    showNoSelectionToast(false);
                    return;
                } else {
                    if (bgId == R.drawable.sticker_background0) {
                        stickerView.addSticker(createDefaultSticker());
                    } else {
                        stickerView.addSticker(createBackgroundSticker(null, bgId));
                    }
                }
            } else {
                // The first item removes the bubble and restores the plain text look
                if (getAdapterPosition() == 0) {
                    // Same background, size, padding and color as createDefaultSticker.
                    GradientDrawable bgDrawable = new GradientDrawable();
                    bgDrawable.setColor(Color.TRANSPARENT);
                    bgDrawable.setSize(DensityUtil.dp2px(activity, 150), DensityUtil.dp2px(activity, 50));
                    int padding = DensityUtil.dp2px(activity, 4);
                    ((TextSticker) currentStickerConfig).setTextColor(Color.WHITE).setTextSize(18.0F)
                        .setBackgroundDrawable(bgDrawable, padding, padding, padding, padding);
                } else {
                    // The return value is not needed because the given sticker is changed in
                    // place.
                    createBackgroundSticker((TextSticker) currentStickerConfig, bgId);
                }
                ((TextSticker) currentStickerConfig).resizeText();
                stickerView.invalidate();
            }

            // The choice is recorded and the whole list rebound, so the frame moves from the old
            // item to this one.
            selectedBackground = bgId;
            bgAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for every progress change, whether from the user or not. The color at the new
        // position goes to the text, background or shadow according to selectedColorView, then the
        // sticker is updated and redrawn.
        synchronized (this) {
            TextSticker stickerConfig = (TextSticker) stickerView.getCurrentSticker();
            if (stickerConfig == null) {
                showNoSelectionToast(true);
                return;
            }
            int color = colorSeekBar.colorAt(progress);
            if (selectedColorView == textColorView) {
                stickerConfig.setTextColor(color);
            } else if (selectedColorView == backgroundColorView) {
                stickerConfig.setTextBackgroundColor(color);
            } else if (selectedColorView == shadowColorView) {
                stickerConfig.setShadowColor(color);
            }
            stickerView.updateSticker(stickerConfig);
            stickerView.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Tells the color bar when a drag starts and ends.
        colorSeekBar.setIsStartTouch(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        colorSeekBar.setIsStartTouch(false);
    }

    /**
     * Time of the last toast request, whether or not the toast was shown.
     */
    private long lastToastTime;

    public void showNoSelectionToast(boolean isForText) {
        long time = System.currentTimeMillis();
        // A toast shows only after more than 3 seconds without a request, and the time is stored
        // on every call. Calls at 0, 2500 and 5000 ms show only the first, since each gap is 2500
        // ms; a seek bar dragged with nothing selected therefore shows one toast, not a stream.
        if (time - lastToastTime > 3000) {
            ToastUtil.show(activity, isForText ? R.string.photoeditor_sticker_text_no_selected_text :
                R.string.photoeditor_sticker_text_no_selected_bubble);
        }
        lastToastTime = time;
    }
}
