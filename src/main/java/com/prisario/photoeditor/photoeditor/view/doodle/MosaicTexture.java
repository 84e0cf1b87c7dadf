/*
 * Supplies the paint for a doodle stroke: draw either sets a solid colour or installs a
 * BitmapShader built once at construction, and copy rebuilds an equivalent texture with the same
 * scale. The colour constructor leaves the shader null, which is what draw tests to choose between
 * the two cases, and every bitmap constructor ends in the four-argument one.
 */
package com.prisario.photoeditor.photoeditor.view.doodle;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleBrushColor;
import com.prisario.photoeditor.photoeditor.view.doodle.api.DoodleItem;

/**
 * A plain colour, or a bitmap painted through the stroke in picture coordinates (placed by the
 * matrix). A scale above 1 enlarges the bitmap into hard blocks, so it is drawn unfiltered.
 */
public class MosaicTexture implements DoodleBrushColor {
    private int color;
    private Bitmap bitmap;
    private Matrix matrix;
    private Shader.TileMode tileX;
    private Shader.TileMode tileY;
    private BitmapShader shader;
    /**
     * Read only by draw to decide filtering; it does not resize anything, so any enlargement must
     * already be in the matrix.
     */
    private float scale = 1;

    public MosaicTexture(int color) {
        this.color = color;
    }

    public MosaicTexture(Bitmap bitmap) {
        this(bitmap, null);
    }

    public MosaicTexture(Bitmap bitmap, Matrix matrix) {
        this(bitmap, matrix, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    public MosaicTexture(Bitmap bitmap, Matrix matrix, Shader.TileMode tileX, Shader.TileMode tileY) {
        this.bitmap = bitmap;
        this.matrix = matrix;
        this.tileX = tileX;
        this.tileY = tileY;
        // Made once and reused by every draw call; without a matrix the bitmap sits at the
        // picture's origin, clamped at its edges unless other tile modes are given.
        shader = new BitmapShader(bitmap, tileX, tileY);
        if (matrix != null) {
            shader.setLocalMatrix(matrix);
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(DoodleItem item, Paint paint) {
        if (shader == null) {
            paint.setColor(color);
        } else {
            paint.setShader(shader);
            paint.setFilterBitmap(scale <= 1);
        }
    }

    @Override
    public DoodleBrushColor copy() {
        // The copy shares the bitmap and matrix objects but gets its own shader, because the
        // bitmap constructor builds a new one.
        MosaicTexture texture = bitmap == null ? new MosaicTexture(color) : new MosaicTexture(bitmap, matrix, tileX, tileY);
        // Set directly since no constructor takes the scale.
        texture.scale = scale;
        return texture;
    }
}
