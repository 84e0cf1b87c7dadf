/*
 * Sends a geo: view intent for a coordinate pair and does nothing when no installed app handles
 * it.
 */
package photo.view.hd.gallery.tool;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MapLauncher {
    /** Opens a map app at the location; without one, nothing happens. */
    public static void showOnMap(Context context, double latitude, double longitude) {
        // For example "48.85,2.35"; the pair is used as both the centre and the query.
        String position = latitude + "," + longitude;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
