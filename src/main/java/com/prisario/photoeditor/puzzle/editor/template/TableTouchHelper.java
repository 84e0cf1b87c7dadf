/*
 * Handles touches for a TableLayout. It finds the cell under the finger and forwards events to
 * cells in their own coordinates. When a move leaves the cell where the gesture started, it shows
 * a translucent floating copy of that cell's image and highlights the hovered cell. On release it
 * reports both cells to the swap listener. dragging, draggedView and dragImage persist across
 * events of one gesture, and the floating image lives in a FrameLayout that wraps the table.
 */
package com.prisario.photoeditor.puzzle.editor.template;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class TableTouchHelper {
    private boolean dragging = false;

    private View draggedView;

    private FrameLayout container;
    private TableLayout table;
    private ImageView dragImage;
    private OnTableSwapListener swapListener;

    public TableTouchHelper(TableLayout table) {
        this.table = table;
        // Adding the table here requires that it has no parent yet, since addView throws
        // IllegalStateException for a view that already has one.
        container = new FrameLayout(this.table.getContext());

        container.addView(this.table, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public boolean onTouch(MotionEvent event) {
        if (event == null) {
            // A null event is consumed with no effect.
            return true;
        }
        View touchedView = findChildAt((int) event.getX(), (int) event.getY());
        // A touch in a gap or outside all cells only handles release: end the drag, remove the drag
        // image, end the dragged view's gesture and clear the selection.
        if (touchedView == null) {
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setDragging(false);
                if (dragImage != null) {
                    container.removeView(dragImage);
                    dragImage = null;
                }
                if (draggedView != null) {
                    forward(draggedView, event);
                }
                // 将选择框移除
                selectChild(null);
            }
            return true;
        }

        // Before any drag, events with two or more pointers all go to the first cell touched, even
        // if the fingers move over another cell.
        if (!dragging && event.getPointerCount() >= 2) {
            if (draggedView == null) {
                draggedView = touchedView;
            }
            forward(draggedView, event);
            return true;
        }

        // The else branch below handles UP, CANCEL and every other action, not only release.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下

            draggedView = touchedView;

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 移动
            if (draggedView == null) {
                draggedView = touchedView;
            }
            // Moving onto a different cell starts or continues the drag. It returns early, so the
            // hovered cell does not get this move.
            if (draggedView != touchedView) {
                setDragging(true);
                // 显示选择框
                selectChild(touchedView);
                // 移动图片浮窗
                moveDragImage((int) event.getX(), (int) event.getY());
                return true;
            } else {
                // 将选择框移除
                selectChild(null);
                setDragging(false);
            }
        } else {
            // 松开
            // 将选择框移除
            selectChild(null);
            if (dragging) {
                // The dragged cell gets the release so it can end its own gesture. The swap fires
                // only if the release lands on a different cell.
                setDragging(false);
                forward(draggedView, event);
                if (draggedView != touchedView) {
                    // 交换两个子view
                    if (swapListener != null) {
                        swapListener.onSwap(draggedView, touchedView);
                    }
                }
            }
            if (dragImage != null) {
                container.removeView(dragImage);
                dragImage = null;
            }
        }
        // The cell under the finger gets every event that did not return early above.
        forward(touchedView, event);

        return true;
    }

    /** Hands the grid's event to a cell in the cell's own coordinates. */
    private static void forward(View child, MotionEvent event) {
        // The offset is undone afterwards, so the same event can be forwarded again to another
        // cell at the right position.
        event.offsetLocation(-child.getLeft(), -child.getTop());
        child.onTouchEvent(event);
        event.offsetLocation(child.getLeft(), child.getTop());
    }

    private void setDragging(boolean dragging) {
        // The method acts only when the state changes. The first change creates the floating image
        // at two thirds of the dragged cell's size. This requires draggedView to be an ImageView
        // whose current drawable, if any, is a BitmapDrawable.
        if (this.dragging != dragging) {
            this.dragging = dragging;
            // 移动的时候创建拖拽起来的图片
            if (dragImage == null) {
                dragImage = new ImageView(table.getContext());
                dragImage.setAlpha(0.8f);
                dragImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int width = draggedView.getWidth() * 2 / 3;
                int height = draggedView.getHeight() * 2 / 3;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                // 将组件上的drawable 设置到浮窗图片上
                Drawable drawable = ((ImageView) draggedView).getDrawable();
                if (drawable != null) {
                    Bitmap bitmap = ((BitmapDrawable) drawable.getCurrent()).getBitmap();
                    dragImage.setImageBitmap(bitmap);
                } else {
                    dragImage.setImageResource(android.R.color.transparent);
                }
                container.addView(dragImage, params);
            }
            // The image is hidden rather than removed when dragging stops, so it is reused if the
            // drag resumes in the same gesture.
            dragImage.setVisibility(this.dragging ? View.VISIBLE : View.GONE);
        }
    }

    private void selectChild(View view) {
        for (int i = 0; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            child.setSelected(view == child);
        }
    }

    private void moveDragImage(int x, int y) {
        if (dragImage == null) {
            return;
        }
        // Centres the image on the finger: x 500 with an image width of 200 gives translationX
        // 400.
        dragImage.setTranslationX(x - dragImage.getWidth() / 2);
        dragImage.setTranslationY(y - dragImage.getHeight() / 2);
    }

    private View findChildAt(int x, int y) {
        int count = table.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = table.getChildAt(i);
            // The right edge is exclusive but the bottom edge is inclusive, so a point on a shared
            // horizontal border matches the first such child in child order.
            if ((x >= child.getLeft()) && (x < child.getRight()) && (y >= child.getTop()) && (y <= child.getBottom())) {
                return child;
            }
        }

        return null;
    }

    public void setSwapListener(OnTableSwapListener swapListener) {
        this.swapListener = swapListener;
    }


    public boolean shouldIntercept(MotionEvent ev) {
        return true;
    }

    public FrameLayout getContainer() {
        return container;
    }


    // 子view交换的回调
    public interface OnTableSwapListener {
        void onSwap(View draggedChild, View targetChild);
    }

}
