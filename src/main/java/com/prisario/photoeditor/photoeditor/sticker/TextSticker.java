/*
 * A text sticker whose local size is the larger of its background drawable's intrinsic size and
 * the measured text plus paddings. Setters only change the paint or fields; width and height
 * follow only after resizeText, which StickerView.updateSticker calls while keeping the centre in
 * place. draw lays the text out anew on each call at the width left inside the paddings and
 * centres it vertically over the drawable.
 */
package com.prisario.photoeditor.photoeditor.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Text over a background drawable, laid out inside the drawable's paddings. The sticker is at
 * least the drawable's own size and grows with the text (resizeText).
 */
public class TextSticker extends Sticker {

    private final Context context;
    /**
     * Holds all text styling; the bold, italic and underline flags mirror what is set on it, for
     * the getters.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private Drawable drawable;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private int textBackgroundColor;
    private boolean underline, bold, italic;
    /**
     * Local size as last computed; starts at the drawable's intrinsic size and changes only in
     * resizeText.
     */
    private int width, height;

    public TextSticker(Context context, Drawable background, int padding) {
        this(context, background, padding, padding, padding, padding);
    }

    public TextSticker(Context context, Drawable background, int left, int top, int right, int bottom) {
        this.context = context;
        // The drawable must be stored before its intrinsic size is read on the next lines.
        setBackgroundDrawable(background, left, top, right, bottom);
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
    }

    public TextSticker setBackgroundDrawable(Drawable background, int left, int top, int right, int bottom) {
        drawable = background;
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        return this;
    }

    public TextSticker setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    public TextSticker setTextColor(int color) {
        textPaint.setColor(color);
        return this;
    }

    public TextSticker setTextSize(float sp) {
        // Converts sp to pixels with the display metrics, so the size follows the user's font
        // scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
        return this;
    }

    public TextSticker setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
        return this;
    }

    public void setTextBackgroundColor(int color) {
        textBackgroundColor = color;
    }

    /** A colour of 0 removes the shadow. */
    public void setShadowColor(int color) {
        if (color == 0) {
            textPaint.clearShadowLayer();
        } else {
            // The blur follows the text size at the time of the call, e.g. 48 px text gives 6; a
            // later setTextSize keeps the old blur.
            textPaint.setShadowLayer(textPaint.getTextSize() / 8f, 2f, 2f, color);
        }
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
        textPaint.setUnderlineText(underline);
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        textPaint.setFakeBoldText(bold);
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        // Skewing the glyphs gives a slanted look without changing typeface.
        textPaint.setTextSkewX(italic ? -0.25f : 0f);
    }

    /** null goes back to the default typeface. */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    /**
     * Sizes the sticker to its text plus paddings, at least the drawable's size; lines are at most
     * 80% of the screen wide.
     */
    public TextSticker resizeText() {
        // Lines are capped at 80% of the display width, e.g. 864 px on a 1080-pixel screen.
        int maxTextWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        int textWidth = 0;
        // A limit of -1 keeps trailing empty strings, so a final newline counts as a line; empty
        // lines measure 0.
        for (String line : text.split("\n", -1)) {
            textWidth = Math.max(textWidth, (int) Math.ceil(Layout.getDesiredWidth(line, textPaint)));
        }
        // Text wider than the cap is wrapped by StaticLayout at this width, which makes the layout
        // taller.
        textWidth = Math.min(textWidth, maxTextWidth);
        // With a 300-wide drawable, text 200 wide and paddings of 20, the width is max(300, 240) =
        // 300.
        width = Math.max(drawable.getIntrinsicWidth(), textWidth + paddingLeft + paddingRight);
        height = Math.max(drawable.getIntrinsicHeight(),
                createLayout(textWidth).getHeight() + paddingTop + paddingBottom);
        return this;
    }

    private StaticLayout createLayout(int textWidth) {
        // A width of at least 1 keeps StaticLayout from getting zero width when the text is empty.
        return new StaticLayout(text, textPaint, Math.max(textWidth, 1), alignment, 1f, 0f, true);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(getMatrix());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        // The text area is whatever remains inside the paddings, which can be wider than the text
        // when the drawable sets the width.
        int textWidth = width - paddingLeft - paddingRight;
        StaticLayout layout = createLayout(textWidth);
        // Centres the layout in the padded area: height 300, paddings of 20 and a 100-high layout
        // give 20 + (300 - 40 - 100) / 2 = 100.
        float top = paddingTop + (height - paddingTop - paddingBottom - layout.getHeight()) / 2f;
        if (textBackgroundColor != 0) {
            backgroundPaint.setColor(textBackgroundColor);
            // A colour of 0 draws no box; the box spans the whole text-area width, not just the
            // glyphs.
            canvas.drawRect(paddingLeft, top, paddingLeft + textWidth, top + layout.getHeight(), backgroundPaint);
        }
        canvas.translate(paddingLeft, top);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
