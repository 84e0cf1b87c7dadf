/*
 * Robolectric tests for the library's dialogs and toasts. They check that AlertDialog2 shows
 * title, message and both buttons and routes a tap to the listener, that ProgressDialogUtil keeps
 * one dialog per activity, and that a toast from a worker thread only appears once the main looper
 * runs.
 */
package com.lb.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lb.library.dialog.AlertDialog2;
import com.lb.library.progress.ProgressDialogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest {

    /**
     * Depth-first search for the first TextView whose text equals the given string; returns null
     * when none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void alertDialogShowsTitleMessageTwoButtonsAndTapReachesListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        AlertDialog2.AlertParams params = AlertDialog2.AlertParams.createDefault(activity);
        params.title = "Delete photo";
        params.message = "The photo will be removed from the device.";
        params.negativeText = "Cancel";
        params.positiveText = "Delete";
        params.positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
                dialog.dismiss();
            }
        };
        AlertDialog2.show2(activity, params);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog is the dialog most recently shown.
        assertTrue(dialog instanceof AlertDialog2 && dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, "Delete photo"));
        assertNotNull(findText(root, "The photo will be removed from the device."));
        // Button labels appear upper-cased: "Cancel" is looked up as "CANCEL".
        assertNotNull(findText(root, "CANCEL"));
        findText(root, "DELETE").performClick();
        assertEquals(1, clicks.size());
        // The listener got BUTTON_POSITIVE, and its dismiss closed the dialog.
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(dialog.isShowing());

        // A button without a listener just closes the dialog; the same params show a new one.
        AlertDialog2.show2(activity, params);
        Dialog second = ShadowDialog.getLatestDialog();
        findText(second.getWindow().getDecorView(), "CANCEL").performClick();
        assertFalse(second.isShowing());
        // The count stays 1 because the negative button has no listener.
        assertEquals(1, clicks.size());
    }

    @Test
    public void progressDialogShowsOneSpinnerPerActivityAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        ProgressDialogUtil.Params params = ProgressDialogUtil.Params.create(activity);
        params.progressDrawable = new ColorDrawable(0xff1a9ef1);
        params.backgroundDrawable = new ColorDrawable(0);
        params.cancelable = true;
        params.dimAmount = 0.35f;

        ProgressDialogUtil.show(activity, params);
        // A second show for the same activity must not open a second dialog.
        ProgressDialogUtil.show(activity, params);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dimAmount of the params reaches the window attributes.
        assertEquals(0.35f, dialog.getWindow().getAttributes().dimAmount, 0.001f);

        // Dismissing for a different activity leaves this activity's dialog open.
        ProgressDialogUtil.dismiss(other);
        assertTrue(dialog.isShowing());
        ProgressDialogUtil.dismiss(activity);
        assertFalse(dialog.isShowing());
        ProgressDialogUtil.show(activity, params);
        // getShownDialogs counts every dialog ever shown, so 2 means that a new dialog was made
        // after the dismiss, not the old one reused.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void toastFromWorkerThreadIsShownOnMainThread() throws Exception {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(RuntimeEnvironment.getApplication(), "filtered");
            }
        });
        worker.start();
        worker.join();
        // The worker only queued the toast; nothing shows until the main looper runs.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Idling the main looper runs the queued task, which shows the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("filtered", ShadowToast.getTextOfLatestToast());
    }
}
