package photo.view.hd.gallery.ui.layer.toolbar;

import android.content.Context;

import photo.view.hd.gallery.ui.layer.action.ActionItem;

/**
 * An entry of the main screen's toolbar and its menus; iconRes -1 means none.
 */
public class ToolItem extends ActionItem {
    public ToolItem(Context context, int titleRes, int iconRes, Runnable action) {
        super(context, titleRes, iconRes, action);
    }
}
