/*
 * Detects the soft keyboard by checking the height of the window's visible display frame on each
 * global layout of the decor view. The first pass records a baseline height. After that, a drop of
 * more than 200px is reported as the keyboard showing and a rise of more than 200px as it hiding,
 * each with the size of the change. The baseline moves only when one of these is reported. watch
 * is the only way to create one.
 */
package com.prisario.photoeditor.photoeditor.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class SoftKeyboardWatcher {


    private View decorView;
    private SoftKeyboardListener listener;
    private int lastHeight;

    private SoftKeyboardWatcher(Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect visibleBounds = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleBounds);
                int newHeight = visibleBounds.height();
                // Example: baseline 1800, new height 1000 gives onKeyboardShown(800) and a new
                // baseline of 1000. A 100px change is ignored and the baseline stays, so later
                // heights are still measured against it.
                if (lastHeight == 0) {
                    lastHeight = newHeight;
                } else {
                    // a change of more than 200px in the visible height counts as the keyboard showing or hiding
                    if (lastHeight != newHeight) {
                        if (lastHeight - newHeight > 200) {
                            if (listener != null) {
                                listener.onKeyboardShown(lastHeight - newHeight);
                            }

                            lastHeight = newHeight;
                        } else if (newHeight - lastHeight > 200) {
                            if (listener != null) {
                                listener.onKeyboardHidden(newHeight - lastHeight);
                            }

                            lastHeight = newHeight;
                        }
                    }

                }
            }
        });
    }

    private void setListener(SoftKeyboardListener listener) {
        this.listener = listener;
    }

    public static void watch(Activity activity, SoftKeyboardListener listener) {
        // The listener is set just after construction; layout callbacks run later on the main
        // thread, and the null checks cover any pass with no listener.
        new SoftKeyboardWatcher(activity).setListener(listener);
    }

    public interface SoftKeyboardListener {

        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int keyboardHeight);

    }
}
