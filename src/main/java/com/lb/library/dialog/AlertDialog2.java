/*
 * Builds an alert dialog's content as a vertical LinearLayout holding, in order, an optional
 * title, message, custom view and a right-aligned button row, each part added only when its
 * AlertParams field is non-null. BaseDialog calls createContentView while constructing, so every
 * look-and-feel choice must already be in the AlertParams passed in; AlertParams.createDefault
 * supplies a starting set. A button click goes to the matching listener in AlertParams, or
 * dismisses the dialog when none is set. show2 and getOrCreate first look up the shared dialogs
 * registry by the params' key, so the same params object on the same activity maps to one open
 * dialog.
 */
package com.lb.library.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lb.library.DensityUtil;
import com.lb.library.DrawableUtil;
import com.lb.library.ScreenUtil;
import com.lb.library.ViewUtil;

public class AlertDialog2 extends BaseDialog {

    /**
     * Construction, through the BaseDialog constructor, registers the dialog in the shared
     * registry and builds its views via createContentView.
     */
    public AlertDialog2(Context context, AlertParams params) {
        super(context, params);
    }

    /**
     * Runs inside the BaseDialog constructor, before any field initializers of this class would
     * run, so it reads only the params passed in. The cast assumes AlertParams; any other
     * DialogParams throws ClassCastException.
     */
    @Override
    protected View createContentView(Context context, DialogParams dialogParams) {

        final AlertParams p = (AlertParams) dialogParams;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only the top gets padding (24dp); each child adds its own side and bottom margins, so
        // the spacing between parts comes from those margins.
        root.setPadding(0, DensityUtil.dp2px(getContext(), 24), 0, 0);

        if (p.title != null) {
            addTitle(context, p, root);
        }
        if (p.message != null) {
            addMessage(context, p, root);
        }
        if (p.contentView != null) {
            addCustomView(context, p, root);
        }
        // One row serves all three buttons; it is added when at least one text is set, and
        // addButtons then adds only the buttons whose text is non-null.
        if (p.positiveText != null || p.negativeText != null || p.neutralText != null) {
            addButtons(context, p, root);
        }

        return root;
    }

    /**
     * Adds the caller's view as is, inset 24dp left, right and bottom. A View may have only one
     * parent, so contentView must not already be attached elsewhere, such as in an earlier dialog
     * built from the same params.
     */
    private void addCustomView(Context context, final AlertParams params, LinearLayout root) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.leftMargin = DensityUtil.dp2px(context, 24);
        lp.rightMargin = lp.leftMargin;
        // The chained assignment gives left, right and bottom the same 24dp.
        lp.bottomMargin = lp.rightMargin;
        root.addView(params.contentView, lp);
    }

    private void addButtons(Context context, final AlertParams params, LinearLayout root) {
        // Sizes are converted from dp to pixels once and shared by all buttons: 36dp row height,
        // 8dp padding inside each button, 8dp spacing, 64dp minimum width.
        int buttonHeight = DensityUtil.dp2px(getContext(), 36);
        int buttonPadding = DensityUtil.dp2px(getContext(), 8);
        int margin = DensityUtil.dp2px(getContext(), 8);
        int minWidth = DensityUtil.dp2px(getContext(), 64);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setPadding(margin, 0, 0, 0);
        // The row right-aligns its children; because buttons are added negative, neutral,
        // positive, the positive one ends up rightmost, and a missing button leaves no gap.
        buttons.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Fixed 36dp height with 8dp above and below; the buttons fill that height through
        // MATCH_PARENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, buttonHeight);
        lp.topMargin = margin;
        lp.bottomMargin = margin;
        root.addView(buttons, lp);

        if (params.negativeText != null) {
            TextView button = new TextView(context);
            button.setTextColor(params.negativeColor);
            // buttonTextSize is already in pixels (createDefault converts it from sp), so the PX
            // unit keeps it from being scaled a second time.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.buttonTextSize);
            button.setText(params.negativeText);
            // Replaces the text set on the line above, upper-casing it when buttonTextAllCaps is
            // on, which the AlertParams constructor makes the default.
            button.setText(params.buttonTextAllCaps ? params.negativeText.toUpperCase() : params.negativeText);
            button.setSingleLine();
            button.setGravity(Gravity.CENTER);
            if (params.buttonTypeface != null) {
                button.setTypeface(params.buttonTypeface);
            }
            button.setPadding(buttonPadding, 0, buttonPadding, 0);
            button.setMinWidth(minWidth);
            ViewUtil.setBackground(button, params.negativeBackground);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.negativeListener != null) {
                        params.negativeListener.onClick(AlertDialog2.this, DialogInterface.BUTTON_NEGATIVE);
                    } else {
                        dismiss();
                    }
                }
            });
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Every button carries an 8dp right margin, which also keeps the last one off the
            // dialog's right edge; the row's 8dp left padding does the same on the left.
            lp.rightMargin = margin;
            buttons.addView(button, lp);
        }
        if (params.neutralText != null) {
            TextView button = new TextView(context);
            button.setTextColor(params.neutralColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.buttonTextSize);
            button.setText(params.buttonTextAllCaps ? params.neutralText.toUpperCase() : params.neutralText);
            button.setSingleLine();
            if (params.buttonTypeface != null) {
                button.setTypeface(params.buttonTypeface);
            }
            button.setPadding(buttonPadding, 0, buttonPadding, 0);
            button.setMinWidth(minWidth);
            button.setGravity(Gravity.CENTER);
            ViewUtil.setBackground(button, params.neutralBackground);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.neutralListener != null) {
                        params.neutralListener.onClick(AlertDialog2.this, DialogInterface.BUTTON_NEUTRAL);
                    } else {
                        dismiss();
                    }
                }
            });
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.rightMargin = margin;
            buttons.addView(button, lp);
        }
        if (params.positiveText != null) {
            TextView button = new TextView(context);
            button.setTextColor(params.positiveColor);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.buttonTextSize);
            button.setText(params.positiveText);
            button.setSingleLine();
            if (params.buttonTypeface != null) {
                button.setTypeface(params.buttonTypeface);
            }
            // As with the negative button, this overwrites the text set a few steps above.
            button.setText(params.buttonTextAllCaps ? params.positiveText.toUpperCase() : params.positiveText);
            button.setPadding(buttonPadding, 0, buttonPadding, 0);
            button.setGravity(Gravity.CENTER);
            button.setMinWidth(minWidth);
            ViewUtil.setBackground(button, params.positiveBackground);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (params.positiveListener != null) {
                        params.positiveListener.onClick(AlertDialog2.this, DialogInterface.BUTTON_POSITIVE);
                    } else {
                        dismiss();
                    }
                }
            });
            lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            lp.rightMargin = margin;
            buttons.addView(button, lp);
        }
    }

    /**
     * The message may wrap over several lines, uses 1.2 times normal line spacing, is sized in
     * pixels, and is inset 24dp on left, right and bottom.
     */
    private void addMessage(Context context, final AlertParams params, LinearLayout root) {
        TextView message = new TextView(context);
        message.setTextColor(params.messageColor);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.messageTextSize);
        message.setText(params.message);
        message.setLineSpacing(0, 1.2f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.leftMargin = DensityUtil.dp2px(context, 24);
        lp.rightMargin = lp.leftMargin;
        lp.bottomMargin = lp.rightMargin;
        root.addView(message, lp);
    }

    /**
     * The title is forced onto one line, so a long title is cut; its 20dp bottom margin separates
     * it from whatever follows.
     */
    public void addTitle(Context context, final AlertParams params, LinearLayout root) {
        TextView title = new TextView(context);
        title.setTextColor(params.titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.titleTextSize);
        title.setText(params.title);
        if (params.titleTypeface != null) {
            title.setTypeface(params.titleTypeface);
        }
        title.setSingleLine();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = 0;
        lp.leftMargin = DensityUtil.dp2px(context, 24);
        lp.rightMargin = lp.leftMargin;
        lp.bottomMargin = DensityUtil.dp2px(context, 20);
        root.addView(title, lp);
    }

    /**
     * Fields are public and read only when the dialog's views are built, so changes after
     * construction do not reach existing views. Colors are ARGB ints and text sizes are pixels.
     */
    public static class AlertParams extends DialogParams {
        public String title;
        public String message;
        public View contentView;
        public float messageTextSize;
        public int titleColor;
        public int titleTextSize;
        public int messageColor;
        public String positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public int positiveColor;
        public Drawable positiveBackground;
        public String negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public int negativeColor;
        public Drawable negativeBackground;
        public String neutralText;
        public DialogInterface.OnClickListener neutralListener;
        public int neutralColor;
        public Drawable neutralBackground;
        public Typeface buttonTypeface;
        public Typeface titleTypeface;
        public float buttonTextSize;

        /**
         * Mixes the identity-based super.hashCode() with the texts, colors and contentView;
         * listeners, sizes, backgrounds and typefaces are left out. DialogParams keeps Object's
         * toString, which prints this hash, so it feeds buildKey; two params objects with equal
         * contents still get different keys through the identity part.
         */
        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (message == null ? 0 : message.hashCode());
            result = 31 * result + messageColor;
            result = 31 * result + (negativeText == null ? 0 : negativeText.hashCode());
            result = 31 * result + (neutralText == null ? 0 : neutralText.hashCode());
            result = 31 * result + (contentView == null ? 0 : contentView.hashCode());
            result = 31 * result + negativeColor;
            result = 31 * result + neutralColor;
            result = 31 * result + (positiveText == null ? 0 : positiveText.hashCode());
            result = 31 * result + positiveColor;
            result = 31 * result + (title != null ? title.hashCode() : 0);
            result = 31 * result + titleColor;
            return result;
        }

        /**
         * Defaults that hold even without createDefault: upper-case button labels and autoDismiss
         * on.
         */
        public AlertParams() {
            buttonTextAllCaps = true;
            autoDismiss = true;
        }

        /**
         * Starting point for callers: 90% screen width via ScreenUtil, content-wrapping height,
         * white background, cancelable by back and by outside touch, 35% dimming. Text sizes are
         * converted from sp to pixels here, matching the PX unit used when the views are built.
         */
        public static AlertParams createDefault(Context context) {
            AlertParams params = new AlertParams();
            params.width = ScreenUtil.scaledScreenWidth(context, 0.9f);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.background = new ColorDrawable(Color.WHITE);
            params.cancelable = true;
            params.titleTextSize = DensityUtil.sp2px(context, 20);
            params.messageTextSize = DensityUtil.sp2px(context, 16);
            params.buttonTextSize = DensityUtil.sp2px(context, 14);
            params.titleTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            // The buttons share the title's typeface object.
            params.buttonTypeface = params.titleTypeface;
            params.canceledOnTouchOutside = true;
            params.dimAmount = 0.35f;
            params.messageColor = 0xff666666;
            // Each button gets its own selector instance: transparent normally and, when pressed,
            // a faint tint of the blue used for its text.
            params.negativeBackground = DrawableUtil.createPressedSelector(Color.TRANSPARENT, 0x1a1a9ef1);
            params.negativeColor = 0xff1a9ef1;
            params.neutralBackground = DrawableUtil.createPressedSelector(Color.TRANSPARENT, 0x1a1a9ef1);
            params.neutralColor = 0xff1a9ef1;
            params.positiveBackground = DrawableUtil.createPressedSelector(Color.TRANSPARENT, 0x1a1a9ef1);
            params.positiveColor = 0xff1a9ef1;
            params.titleColor = 0xff000000;
            return params;
        }
    }

    /**
     * Does nothing for a finishing activity. Otherwise it reuses the dialog already registered
     * under this params' key, which exists when the same params object was used on the same
     * activity and that dialog is not yet dismissed; else it builds a new one, which registers
     * itself.
     */
    public static void show2(Activity context, final AlertParams params) {
        if (context.isFinishing()) return;
        BaseDialog dialog = dialogs.get(params.buildKey(context));
        if (dialog == null) {
            dialog = new AlertDialog2(context, params);
        }
        dialog.show();
    }

    /**
     * Same lookup as show2, but without the finishing check and without showing the dialog.
     */
    public static BaseDialog getOrCreate(Activity context, final AlertParams params) {
        BaseDialog dialog = dialogs.get(params.buildKey(context));
        if (dialog == null) {
            dialog = new AlertDialog2(context, params);
        }
        return dialog;
    }

}
