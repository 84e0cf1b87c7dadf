/*
 * Stand-in for the device's wallpaper service, registered as a Robolectric shadow of WallpaperManager: Robolectric's
 * own shadow names a class that SDK 35 lacks. It only keeps the wallpaper that was set. Used by the start command and
 * the tests only.
 */
package stubs.wallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class WallpaperShadow {

    public static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
