package photo.view.hd.gallery.ui.layer.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * An entry of the main screen's action strip: title, icon (may be null) and what a tap runs.
 */
public class ActionItem {
    public final String title;
    public final Drawable icon;
    public final Runnable action;

    public ActionItem(Context context, int titleRes, int iconRes, Runnable action) {
        this(context.getString(titleRes), iconRes == -1 ? null : context.getResources().getDrawable(iconRes), action);
    }

    public ActionItem(String title, Drawable icon, Runnable action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }
}
