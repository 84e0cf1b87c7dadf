package photo.view.hd.gallery;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Edit > Collage opens the collage picker once per tap, whichever way the ad gate draws. */
public class AdGateTest extends GallerySupport {

    @Test
    public void collageOpensThePickerOncePerTap() {
        startMain();
        ShadowActivity activity = shadowOf(main);
        while (activity.getNextStartedActivity() != null) {
            // the start's own requests (permissions)
        }
        // Each tap draws the ad path or the direct one at random: 8 taps take both all but 1 in 128 times.
        for (int i = 0; i < 8; i++) {
            press(R.string.edit);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            idle();
            Intent started = activity.getNextStartedActivity();
            assertEquals("com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity", started.getComponent().getClassName());
            assertNull(activity.getNextStartedActivity());
        }
    }
}
