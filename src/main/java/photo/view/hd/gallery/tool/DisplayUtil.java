/*
 * Converts density-independent pixels to whole pixels with the system display density, rounding to
 * nearest; at density 2.75, 16 dp gives 44 px.
 */
package photo.view.hd.gallery.tool;

import android.content.res.Resources;

public class DisplayUtil {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
