package com.prisario.photoeditor.puzzle.editor.free;

/**
 * One sticker slot of a free template, from the attributes of an image element. width is the
 * sticker width as a fraction of the view width, centerX and centerY are the sticker centre as
 * fractions of the view size, rotate is in degrees and ratio is height divided by width of the
 * sticker box (0 keeps the photo's own aspect).
 */
public class TemplateItem {
    private float width = 0.5f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float ratio;
    private float rotate;

    public void setWidth(String width) {
        this.width = Float.parseFloat(width);
    }

    public void setCenterX(String centerX) {
        this.centerX = Float.parseFloat(centerX);
    }

    public void setCenterY(String centerY) {
        this.centerY = Float.parseFloat(centerY);
    }

    public void setRatio(String ratio) {
        this.ratio = Float.parseFloat(ratio);
    }

    public void setRotate(String rotate) {
        this.rotate = Float.parseFloat(rotate);
    }

    public float getWidth() {
        return width;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRatio() {
        return ratio;
    }

    public float getRotate() {
        return rotate;
    }
}
