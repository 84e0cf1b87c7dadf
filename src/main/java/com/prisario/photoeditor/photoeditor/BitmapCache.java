/*
 * Keeps one shared edit history of a photo as JPEG-encoded byte arrays, along with the latest
 * working bitmap. saveState compresses a bitmap inside a BackgroundTask and pushes it onto the
 * undo stack, which also empties the redo stack. undo and redo move the top entry between the two
 * stacks and return it for display. Each stack is capped at maxSize entries by dropping its oldest
 * entry. Every stack change reports the new sizes to the registered listener, and stack updates
 * and listener changes take the instance lock.
 */
package com.prisario.photoeditor.photoeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prisario.photoeditor.concurrent.BackgroundTask;
import com.lb.library.IoUtil;

import java.io.ByteArrayOutputStream;
import java.util.Stack;

public class BitmapCache {
    private static BitmapCache instance;

    private Bitmap bitmap;
    private Stack<byte[]> undoStack;
    private Stack<byte[]> redoStack;
    private int maxSize;

    private int savedHash = 0;
    private int stepCount;//撤销栈的压栈次数，撤销时减一

    private CacheListener listener;

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    /**
     * 单例模式，缓存初始化
     */
    private BitmapCache() {
        this.undoStack = new Stack<byte[]>();
        this.redoStack = new Stack<byte[]>();
        // Allows one history entry per 8 MiB of maximum heap, with a floor of 4. For example, a
        // 256 MiB heap gives 32 entries, and a 24 MiB heap gives 3, which is raised to 4.
        this.maxSize = (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024 * 8));
        if (maxSize <= 4) {
            maxSize = 4;
        }
        stepCount = 0;
    }

    /**
     * Moves the newest saved state onto the redo stack and returns it so the caller can show it.
     * The undo stack must not be empty, because Stack.pop then throws EmptyStackException.
     */
    public synchronized byte[] undo() {
        byte[] byteArray = undoStack.pop();
        stepCount--;
        redoStack.push(byteArray);
        if (redoStack.size() > maxSize) {
            // Index 0 is the bottom of a Stack, so this drops the oldest entry.
            redoStack.remove(0);
        }
        if (listener != null) {
            listener.onStackChanged(undoStack.size(), redoStack.size());
        }
        return byteArray;
    }

    /**
     * Mirrors undo: the redo stack must be non-empty, and the returned bytes become the newest
     * undo entry.
     */
    public synchronized byte[] redo() {
        byte[] byteArray = redoStack.pop();
        undoStack.push(byteArray);
        stepCount++;
        if (undoStack.size() > maxSize) {
            undoStack.remove(0);
        }
        if (listener != null) {
            listener.onStackChanged(undoStack.size(), redoStack.size());
        }
        return byteArray;
    }

    /**
     * 当浏览到中间状态后，进行编辑会使得redo Stack中有一些无效的状态需要清空
     */
    private void clearRedoStack() {
        redoStack.clear();
    }

    public void saveState(final Bitmap bitmap, final boolean updateHash) {
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                // The bitmap is kept before compressing, so getCurrentBitmap can return it without
                // decoding.
                BitmapCache.this.bitmap = bitmap;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byteArray = baos.toByteArray();
                if (updateHash) {
                    // Only saves made with updateHash set change the value that getSavedHash
                    // reports.
                    savedHash = byteArray.hashCode();
                }
                // undo and redo run on the UI thread meanwhile
                synchronized (BitmapCache.this) {
                    undoStack.push(byteArray);
                    stepCount++;
                    IoUtil.closeQuietly(baos);
                    if (undoStack.size() > maxSize) {
                        undoStack.remove(0);
                    }
                    clearRedoStack();
                    if (listener != null) {
                        // The listener is called on whatever thread BackgroundTask runs this task
                        // on, not necessarily the UI thread.
                        listener.onStackChanged(undoStack.size(), redoStack.size());
                    }
                }
            }
        });
    }

    /**
     * Returns the newest saved state without removing it. When the undo stack is empty, Stack.peek
     * throws, the exception is caught here, and null is returned.
     */
    public byte[] peekState() {
        try {
            return undoStack.peek();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the held bitmap; otherwise it decodes the newest saved state on every call without
     * keeping the result. Returns null when neither exists.
     */
    public Bitmap getCurrentBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        byte[] byteState = peekState();
        if (byteState == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(byteState, 0, byteState.length);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The bitmap field is left as it is, so getCurrentBitmap can still return it afterwards.
     * setListener(null) sends no callback.
     */
    public synchronized void reset() {
        savedHash = 0;
        undoStack.clear();
        redoStack.clear();
        stepCount = 0;
        setListener(null);
    }

    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
        // a screen recreated over kept history shows its undo and redo state
        if (listener != null && stepCount > 0) {
            listener.onStackChanged(undoStack.size(), redoStack.size());
        }
    }

    /**
     * Rises on each save and redo and falls on each undo. Trimming the oldest entry does not lower
     * it, so it can be larger than the undo stack size.
     */
    public int getStepCount() {
        return stepCount;
    }

    public int getSavedHash() {
        return savedHash;
    }

    interface CacheListener {
        void onStackChanged(int undoSize, int redoSize);
    }
}
