package com.prisario.photoeditor.filter.base;

import android.opengl.GLES20;

import com.prisario.photoeditor.filter.util.GlUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * The base GL filter: draws the input texture (unit 0) through its fragment shader onto a quad.
 * prepare() builds the program in the current GL context; uniform setters may be called from any
 * thread and are queued until the next draw on the GL thread. The no-arg filter is the identity.
 */
public class FilterItem {
    public static final String NO_FILTER_VERTEX_SHADER = "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + " \n"
            + "varying vec2 textureCoordinate;\n"
            + " \n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();
    private final String vertexShaderSource;
    protected String fragmentShaderSource;
    protected int program;
    protected int programId;
    protected int positionLocation;
    protected int textureCoordinateLocation;
    protected int inputTextureLocation;
    protected int intensityLocation;
    protected int outputWidth;
    protected int outputHeight;
    private volatile boolean initialized;

    public FilterItem() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public FilterItem(String vertexShader, String fragmentShader) {
        this.vertexShaderSource = vertexShader;
        this.fragmentShaderSource = fragmentShader;
    }

    /**
     * Builds the program in the current context. Ids from an earlier context are dropped, not
     * deleted, so this is also how a filter moves to another context.
     */
    public void prepare() {
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
        program = programId = GlUtils.createProgram(vertexShaderSource, fragmentShaderSource);
        initLocations();
        onInit();
        onInitialized();
        initialized = true;
    }

    protected void initLocations() {
        positionLocation = GLES20.glGetAttribLocation(program, "position");
        textureCoordinateLocation = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
        intensityLocation = GLES20.glGetUniformLocation(program, "intensity");
    }

    protected void onInit() {
        setFloat(intensityLocation, 1.0f);
    }

    protected void onInitialized() {
    }

    public void onSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Frees the program and textures in the current context (the one prepare() ran in).
     */
    public void destroy() {
        if (!initialized) {
            return;
        }
        initialized = false;
        GLES20.glDeleteProgram(program);
        releaseTextures();
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        runPendingTasks();
        if (!initialized) {
            return;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(inputTextureLocation, 0);
        bindTextures();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        unbindTextures();
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordinateLocation);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    protected void bindTextures() {
    }

    protected void unbindTextures() {
    }

    protected void releaseTextures() {
    }

    protected void runPendingTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /**
     * Queues a task for the GL thread, run at the start of the next draw with the program in use.
     */
    protected void runOnDraw(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * Same queue as runOnDraw: texture loads need the GL context, so they run before the draw.
     */
    protected void runInBackground(Runnable task) {
        runOnDraw(task);
    }

    protected void setFloat(final int location, final float value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, value, 0);
            }
        });
    }

    protected void setFloatVec3(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform3fv(location, 1, value, 0);
            }
        });
    }

    protected void setFloatVec4(final int location, final float[] value) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform4fv(location, 1, value, 0);
            }
        });
    }

    public void setIntensity(int intensity) {
    }

    public int getProgram() {
        return program;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * The label's string id; -1 marks the unfiltered entry ("None").
     */
    public int getNameResId() {
        return -1;
    }
}
