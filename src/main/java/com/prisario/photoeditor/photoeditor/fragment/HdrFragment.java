/*
 * Applies Android's AUTOFIX media effect to the current photo on a GLSurfaceView, with a seek bar
 * setting its scale as progress divided by 100. When the surface is created the source bitmap is
 * uploaded to textures[0]. Each frame lazily creates the effect, writes its output into
 * textures[1] and draws that texture through TextureRenderer. Frames are drawn only on request, so
 * seek bar changes set the scale and ask for a redraw, with the draw and the change synchronized
 * on the fragment. OK reads textures[1] back on the GL thread and returns it to the activity as
 * the edited bitmap.
 */
package com.prisario.photoeditor.photoeditor.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.effect.Effect;
import android.media.effect.EffectContext;
import android.media.effect.EffectFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prisario.photoeditor.R;
import com.prisario.photoeditor.photoeditor.BitmapCache;
import com.prisario.photoeditor.photoeditor.PhotoEditorActivity;
import com.prisario.photoeditor.photoeditor.effect.gl.TextureHelper;
import com.prisario.photoeditor.photoeditor.effect.gl.TextureRenderer;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HdrFragment extends Fragment implements GLSurfaceView.Renderer, View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener {
    /**
     * Created in onSurfaceCreated from the GL thread's current context; the effect and textures
     * belong to that context too.
     */
    private EffectContext effectContext;

    /**
     * Null until the first onDrawFrame, which is why onProgressChanged checks it.
     */
    private Effect effect;

    private TextureRenderer hdrProcessor = new TextureRenderer();

    private GLSurfaceView glView;

    /**
     * [0] holds the uploaded source, [1] the effect output that is drawn and read back.
     */
    private int[] textures = new int[2];

    private Bitmap sourceBitmap;

    private TextView valueText;
    private PhotoEditorActivity activity;
    private AppCompatSeekBar seekBar;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (PhotoEditorActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hdr, null);
        view.setOnTouchListener(this);
        sourceBitmap = BitmapCache.getInstance().getCurrentBitmap();
        glView = (GLSurfaceView) view.findViewById(R.id.gl_surface_view);
        glView.setEGLContextClientVersion(2);
        // 8 bits each for red, green, blue and alpha plus a 16-bit depth buffer, matching the
        // RGBA_8888 surface format set below.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.setRenderer(this);
        glView.getHolder().setFormat(PixelFormat.RGBA_8888);
        // Frames are drawn when the surface is created or resized and otherwise only on
        // requestRender, so each seek bar change must request one.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        seekBar = (AppCompatSeekBar) view.findViewById(R.id.hdr_seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        valueText = (TextView) view.findViewById(R.id.hdr_value_txt);
        // Matches the starting scale of 0 set in createEffect.
        valueText.setText("0");
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.ok_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int color = activity.getResources().getColor(R.color.content_background_color);
        float red = Color.red(color) / 255f;
        float green = Color.green(color)/ 255f;
        float blue = Color.blue(color)/ 255f;
        GLES20.glClearColor(red, green, blue, 1f);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // Needs a current GL context, so it runs here on the GL thread and not in onCreateView.
        effectContext = EffectContext.createWithCurrentGlContext();
        hdrProcessor.init();
        // Runs on each surface creation, generating fresh texture names in the new context.
        uploadSourceTexture();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (hdrProcessor != null) {
            hdrProcessor.updateViewSize(width, height);
        }
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        createEffect();
        applyEffect();
        drawResult();
    }

    private void uploadSourceTexture() {
        // Both names are made here, but only textures[0] gets pixels; textures[1] is filled by
        // effect.apply.
        GLES20.glGenTextures(2, textures, 0);
        hdrProcessor.updateTextureSize(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sourceBitmap, 0);
        // Applied while textures[0] is bound.
        TextureHelper.initTexParams();
    }

    private void applyEffect() {
        try {
            // An exception is only logged, and textures[1] then keeps its previous contents.
            if (effect != null) {
                effect.apply(textures[0], sourceBitmap.getWidth(), sourceBitmap.getHeight(), textures[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawResult() {
        hdrProcessor.renderTexture(textures[1]);
    }

    private void createEffect() {
        if (effect == null) {
            // Create the new effect from the current context
            EffectFactory factory = effectContext.getFactory();
            effect = factory.createEffect(EffectFactory.EFFECT_AUTOFIX);
            // Starts with no correction, matching the seek bar's reset value.
            effect.setParameter("scale", 0.0f);
        }
    }

    @Override
    public synchronized void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        valueText.setText(String.valueOf(progress));
        if (effect != null) {
            // Progress 50 sets scale 0.5. Before the first frame the effect does not exist yet,
            // and createEffect then starts it at 0.
            effect.setParameter("scale", progress / 100.0f);
        }
        // Requested even while effect is still null, so that draw creates it.
        glView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        int clickId = v.getId();
        if (clickId == R.id.cancel_btn) {
            activity.onBackPressed();
        } else if (clickId == R.id.ok_btn) {
            // readBitmap makes GL calls, so it is queued to the GL thread, and the result returns
            // to the UI thread before the activity is touched.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    final Bitmap result = readBitmap(textures[1], sourceBitmap.getWidth(), sourceBitmap.getHeight());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setEditedBitmap(result);
                            activity.onBackPressed();
                        }
                    });
                }
            });
        } else if (clickId == R.id.btn_reset) {
            // Fires onProgressChanged when the value changes, which resets the scale and redraws.
            seekBar.setProgress(0);
        }
    }

    /**
     * Attaches texID to a temporary framebuffer, reads w by h RGBA bytes and copies them into a
     * new bitmap, so it must run on the GL thread; a 1000x800 read needs a 3,200,000-byte buffer.
     */
    public Bitmap readBitmap(int texID, int w, int h) {
        int[] frameBuffer = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texID, 0);

        ByteBuffer buf = ByteBuffer.allocate(w * h * 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buf);

        // Rebinds the default framebuffer and deletes the temporary one so later draws go to the
        // screen again.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        return bmp;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch on the root keeps taps from reaching views behind the fragment.
        return true;
    }
}
