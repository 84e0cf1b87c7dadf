/*
 * Builds the gallery's action-bar and toolbar entries, each an ActionItem or ToolItem wrapped
 * around a Runnable that reads the GalleryPresenter's current selection or mode and acts on it.
 * Selection-driven actions take items from group.items, falling back to the group's folder, or
 * from MediaSelector.getSingleItem. Work that touches views is handed to the activity through
 * getMainHandler().post or runOnUiThread, and screens are opened with startActivityForResult, so
 * the stored Context is cast to MainActivity throughout. Move and copy hand off to PasteActivity
 * with an operation code, favorite and unfavorite run the presenter's file operator with code 4,
 * and edit and collage open EditorLauncher, sometimes through AdRunner.
 */
package photo.view.hd.gallery.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.prisario.photoeditor.model.EditorLauncher;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

import photo.view.hd.gallery.R;
import photo.view.hd.gallery.activity.MainActivity;
import photo.view.hd.gallery.activity.PasteActivity;
import photo.view.hd.gallery.model.MediaFolder;
import photo.view.hd.gallery.model.MediaGroup;
import photo.view.hd.gallery.model.MediaItem;
import photo.view.hd.gallery.menu.layer.GalleryPresenter;
import photo.view.hd.gallery.ui.layer.action.ActionItem;
import photo.view.hd.gallery.ui.layer.toolbar.ToolItem;
import photo.view.hd.gallery.mediaset.MediaInfoFormatter;
import photo.view.hd.gallery.mediaset.MediaSelector;

public class ActionMenuFactory {
    /**
     * Cast to MainActivity or Activity inside most actions, so an action that casts it fails with
     * ClassCastException unless this is a MainActivity.
     */
    private Context context;
    /**
     * Supplies the selection (getSelectedGroups), the mode that decides whether some actions
     * cancel the selection, the file operator, the HUD layer and rotation.
     */
    private GalleryPresenter controller;

    /**
     * Only stores the two references; nothing is built until a create method is called, and each
     * call returns a new item.
     */
    public ActionMenuFactory(GalleryPresenter presenter, Context context) {
        this.controller = presenter;
        this.context = context;
    }

    /**
     * Formats the selected groups with MediaInfoFormatter into a list dialog with an OK button. In
     * mode 1 the selection is cancelled whether or not a dialog follows, and only after the rows
     * have been built from it.
     */
    public ActionItem createDetailsItem() {
        return new ActionItem(this.context, R.string.details, R.drawable.icon_detail_selector, new Runnable() {
            public void run() {
                final ArrayList<MediaGroup> selections = ActionMenuFactory.this.controller.getSelectedGroups();
                final AlertDialog.Builder builder = new AlertDialog.Builder(ActionMenuFactory.this.context);
                builder.setTitle(ActionMenuFactory.this.context.getResources().getString(R.string.details));
                // Set only when the formatter returns rows, so a null selection or null rows
                // produce no dialog at all.
                boolean show = false;
                if (selections != null) {
                    CharSequence[] details = MediaInfoFormatter.formatDetails(ActionMenuFactory.this.context, selections);
                    if (details != null) {
                        builder.setItems(details, null);
                        show = true;
                    }
                }
                if (ActionMenuFactory.this.controller.getMode() == 1) {
                    ActionMenuFactory.this.controller.cancelSelection();
                }
                // show() is posted through the activity's main handler rather than called here, so
                // the dialog is opened from that handler's thread and only once the posted task
                // runs.
                if (show) {
                    builder.setPositiveButton(R.string.details_ok, null);
                    ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                        public void run() {
                            builder.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks each group and posts an operate_anr toast when it is a single item of media type 1,
     * holds six or more items, or holds two to five items of which any is media type 1. The toasts
     * do not stop the move: once every group is checked, PasteActivity is started with operation 4
     * and request code 120.
     */
    public ActionItem createMoveItem(final ArrayList<MediaGroup> groups) {
        return new ActionItem(this.context, R.string.move, R.drawable.icon_move_selector, new Runnable() {
            public void run() {
                Iterator<MediaGroup> it = groups.iterator();
                while (true) {
                    // The only way out of the loop, reached after the last group, and the only
                    // place the paste screen is started.
                    if (!it.hasNext()) {
                        Intent intent = new Intent(ActionMenuFactory.this.context, PasteActivity.class);
                        intent.putExtra("operation", 4);
                        ((MainActivity) ActionMenuFactory.this.context).startActivityForResult(intent, 120);
                        return;
                    }
                    MediaGroup group = it.next();
                    ArrayList<MediaItem> selectedList = group.items;
                    MediaFolder folder = group.set;
                    // A group with no item list stands for its whole folder, so the folder's items
                    // are checked instead.
                    if (selectedList == null && folder != null) {
                        selectedList = folder.getItems();
                    }
                    // Example: one item of type 1 toasts in the else branch; one item of another
                    // type, or an empty list, enters here, takes the size-at-most-one path below
                    // and toasts nothing.
                    if (selectedList.size() != 1 || selectedList.get(0).getMediaType() != 1) {
                        // Six or more items toast without their types being looked at; two to five
                        // items are scanned one by one in the else branch.
                        if (selectedList.size() <= 1 || selectedList.size() >= 6) {
                            if (selectedList.size() >= 6) {
                                ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            // Stops at the first type-1 item, so a group of four whose second and
                            // third items are type 1 posts one toast, not two.
                            Iterator<MediaItem> it2 = selectedList.iterator();
                            while (true) {
                                if (!it2.hasNext()) {
                                    break;
                                } else if (it2.next().getMediaType() == 1) {
                                    ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    } else {
                        ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                            public void run() {
                                Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same checks and toasts as move, but the whole scan and the launch run inside runOnUiThread,
     * and PasteActivity gets operation 3 with request code 120.
     */
    public ActionItem createCopyItem(final ArrayList<MediaGroup> groups) {
        return new ActionItem(this.context, R.string.copy, R.drawable.icon_copy_selector, new Runnable() {
            public void run() {
                ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        Iterator<MediaGroup> it = groups.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                Intent intent = new Intent(ActionMenuFactory.this.context, PasteActivity.class);
                                intent.putExtra("operation", 3);
                                ((MainActivity) ActionMenuFactory.this.context).startActivityForResult(intent, 120);
                                return;
                            }
                            MediaGroup group = it.next();
                            ArrayList<MediaItem> selectedList = group.items;
                            MediaFolder folder = group.set;
                            if (selectedList == null && folder != null) {
                                selectedList = folder.getItems();
                            }
                            // A single item of media type 1 toasts; otherwise sizes follow the
                            // move rules: six or more items toast, and two to five toast once if
                            // any item is type 1.
                            if (selectedList != null && selectedList.size() == 1 && selectedList.get(0).getMediaType() == 1) {
                                ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (selectedList.size() <= 1 || selectedList.size() >= 6) {
                                if (selectedList.size() >= 6) {
                                    ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                Iterator<MediaItem> it2 = selectedList.iterator();
                                while (true) {
                                    if (!it2.hasNext()) {
                                        break;
                                    } else if (it2.next().getMediaType() == 1) {
                                        ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Toasts for each group that is exactly one item of media type 1, without the folder fallback
     * that move uses, then runs file operation 4 on the presenter's current selection into
     * DCIM/Favorite, cancels the selection and refreshes. The groups argument feeds only the
     * toasts; the operation itself uses getSelectedGroups.
     */
    public ActionItem createFavoriteItem(final ArrayList<MediaGroup> groups) {
        return new ActionItem(this.context, R.string.favorite, R.drawable.icon_favourite_selector, new Runnable() {
            public void run() {
                Iterator<MediaGroup> it = groups.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MediaGroup group = it.next();
                    ArrayList<MediaItem> selectedList = group.items;
                    if (selectedList != null && selectedList.size() == 1 && selectedList.get(0).getMediaType() == 1) {
                        ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                            public void run() {
                                Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Target folder under the external storage root, e.g. a root of
                // /storage/emulated/0 gives /storage/emulated/0/DCIM/Favorite.
                String favoritePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Favorite";
                ActionMenuFactory.this.controller.getFileOperator().runOperation(4, ActionMenuFactory.this.controller.getSelectedGroups(), favoritePath, false);
                ActionMenuFactory.this.controller.cancelSelection();
                ActionMenuFactory.this.controller.refresh();
            }
        });
    }

    /**
     * Shows the same single-item toasts as favorite, then moves each selected item back to the path
     * stored for its file name.
     */
    public ActionItem createUnfavoriteItem(final ArrayList<MediaGroup> groups) {
        return new ActionItem(this.context, R.string.un_favorite, R.drawable.icon_unfavorite_selector, new Runnable() {
            public void run() {
                Iterator<MediaGroup> it = groups.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MediaGroup group = it.next();
                    ArrayList<MediaItem> selectedList = group.items;
                    if (selectedList != null && selectedList.size() == 1 && selectedList.get(0).getMediaType() == 1) {
                        ((MainActivity) ActionMenuFactory.this.context).getMainHandler().post(new Runnable() {
                            public void run() {
                                Toast.makeText(ActionMenuFactory.this.context, R.string.operate_anr, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
                // Each item goes back to the path stored for its file name: one move per path, of
                // the items that go there.
                LinkedHashMap<String, ArrayList<MediaGroup>> moves = new LinkedHashMap<>();
                Iterator<MediaGroup> it2 = ActionMenuFactory.this.controller.getSelectedGroups().iterator();
                while (true) {
                    if (it2.hasNext()) {
                        MediaGroup group = it2.next();
                        ArrayList<MediaItem> items = group.items;
                        if (items == null && group.set != null) {
                            items = group.set.getItems();
                        }
                        int i = 0;
                        while (true) {
                            if (i >= items.size()) {
                                break;
                            }
                            // The key is "id" plus the bare file name, so /x/DCIM/Favorite/a.jpg
                            // looks up "ida.jpg"; two files with the same name in different
                            // folders share one key.
                            String name = "id" + new File(items.get(i).path).getName();
                            String backpath = SettingsStore.getString(name, "");
                            // With no stored path, the item goes to DCIM/Camera.
                            if (backpath.equals("")) {
                                backpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Camera";
                            }
                            Log.d("hudlayer-path", "back-path" + backpath);
                            if (!moves.containsKey(backpath)) {
                                moves.put(backpath, new ArrayList<MediaGroup>());
                            }
                            ArrayList<MediaGroup> pathGroups = moves.get(backpath);
                            // Consecutive items from the same folder share one MediaGroup per
                            // path, and a new group starts when the folder differs by reference
                            // from the last one added. Example: items of folder A going to X, X
                            // and Y, then items of folder B going to X, give X: [A with 2, B with
                            // 1] and Y: [A with 1].
                            if (pathGroups.isEmpty() || pathGroups.get(pathGroups.size() - 1).set != group.set) {
                                pathGroups.add(new MediaGroup(group.set, new ArrayList<MediaItem>()));
                            }
                            pathGroups.get(pathGroups.size() - 1).items.add(items.get(i));
                            i++;
                        }
                    } else {
                        break;
                    }
                }
                // The map keeps insertion order, so there is one move per destination, run in the
                // order the paths were first met.
                for (String backpath : moves.keySet()) {
                    ActionMenuFactory.this.controller.getFileOperator().runOperation(4, moves.get(backpath), backpath, false);
                }
                ActionMenuFactory.this.controller.cancelSelection();
                ActionMenuFactory.this.controller.refresh();
            }
        });
    }

    /**
     * Acts only when MediaSelector.getSingleItem returns an item; the selection is cancelled
     * first, then MapLauncher gets the item's latitude and longitude on the UI thread.
     */
    public ActionItem createShowOnMapItem() {
        return new ActionItem(this.context.getResources().getString(R.string.show_on_map), this.context.getResources().getDrawable(R.drawable.icon_map_selector), new Runnable() {
            public void run() {
                final MediaItem item = MediaSelector.getSingleItem(ActionMenuFactory.this.controller.getSelectedGroups());
                if (item != null) {
                    ActionMenuFactory.this.controller.cancelSelection();
                    ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                        public void run() {
                            MapLauncher.showOnMap(ActionMenuFactory.this.context, item.latitude, item.longitude);
                        }
                    });
                }
            }
        });
    }

    /**
     * A negative angle turns left; rotate-right below passes +90 to the same presenter call.
     */
    public ActionItem createRotateLeftItem() {
        return new ActionItem(this.context.getResources().getString(R.string.rotate_left), this.context.getResources().getDrawable(R.drawable.icon_rotate_left_selector), new Runnable() {
            public void run() {
                ActionMenuFactory.this.controller.rotate(-90.0f);
            }
        });
    }

    public ActionItem createRotateRightItem() {
        return new ActionItem(this.context.getResources().getString(R.string.rotate_right), this.context.getResources().getDrawable(R.drawable.icon_rotate_right_selector), new Runnable() {
            public void run() {
                ActionMenuFactory.this.controller.rotate(90.0f);
            }
        });
    }

    /**
     * Only items with a media store id other than -1 are handed to this app's ImagePickerActivity; other
     * items do nothing.
     */
    public ActionItem createSetAsWallpaperItem() {
        return new ActionItem(this.context.getResources().getString(R.string.set_as_wallpaper), this.context.getResources().getDrawable(R.drawable.icon_set_as_selector), new Runnable() {
            public void run() {
                MediaItem item = MediaSelector.getSingleItem(ActionMenuFactory.this.controller.getSelectedGroups());
                if (item != null) {
                    // Unlike set-as, the selection is cancelled whatever the mode.
                    ActionMenuFactory.this.controller.cancelSelection();
                    if (item.id != -1) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        // The explicit package and class send ATTACH_DATA straight to that
                        // activity instead of through a chooser; the read flag lets it open the
                        // content uri.
                        intent.setClassName("photo.view.hd.gallery", "photo.view.hd.gallery.activity.ImagePickerActivity");
                        intent.setData(Uri.parse(item.contentUri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ((MainActivity) ActionMenuFactory.this.context).startActivityForResult(intent, 0);
                    }
                }
            }
        });
    }

    /**
     * Rejects items in this order: media type 1, no mime type, then image/gif, each with its own
     * HUD message. An item with a media store id goes to ImagePickerActivity; any other item is offered
     * to a system chooser as a file uri.
     */
    public ActionItem createSetAsItem() {
        return new ActionItem(this.context.getResources().getString(R.string.set_as), this.context.getResources().getDrawable(R.drawable.icon_set_as_selector), new Runnable() {
            public void run() {
                MediaItem item = MediaSelector.getSingleItem(ActionMenuFactory.this.controller.getSelectedGroups());
                if (item != null) {
                    // Selection is cancelled only in mode 1 and before the type checks, so in that
                    // mode a rejected item still ends the selection.
                    if (ActionMenuFactory.this.controller.getMode() == 1) {
                        ActionMenuFactory.this.controller.cancelSelection();
                    }
                    if (item.getMediaType() == 1) {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                ActionMenuFactory.this.controller.getHudLayer().showMessage(R.string.no_video);
                            }
                        });
                    } else if (item.mimeType == null) {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                ActionMenuFactory.this.controller.getHudLayer().showMessage(R.string.media_no_type);
                            }
                        });
                    } else if (item.mimeType.equals("image/gif")) {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                ActionMenuFactory.this.controller.getHudLayer().showMessage(R.string.no_gif);
                            }
                        });
                    } else if (item.id != -1) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setClassName("photo.view.hd.gallery", "photo.view.hd.gallery.activity.ImagePickerActivity");
                        intent.setData(Uri.parse(item.contentUri));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ((MainActivity) ActionMenuFactory.this.context).startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        File file = new File(item.path);
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(ActionMenuFactory.this.context, ActionMenuFactory.this.context.getPackageName() + ".FileProvider", file);
                        } else {
                            uri = Uri.fromFile(file);
                        }
                        intent.setDataAndType(uri, item.mimeType);
                        intent.putExtra("mimeType", item.mimeType);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ActionMenuFactory.this.context.startActivity(Intent.createChooser(intent, ActionMenuFactory.this.context.getText(R.string.set_image)));
                    }
                }
            }
        });
    }

    /**
     * Rejects an item with no mime type or of type image/gif through HUD messages, otherwise opens
     * EditorLauncher on the item's path on the UI thread. The selection is cancelled in every mode
     * except 2, before those checks.
     */
    public ActionItem createEditItem() {
        return new ActionItem(this.context, R.string.edit, R.drawable.icon_edit_selector, new Runnable() {
            public void run() {
                final MediaItem item = MediaSelector.getSingleItem(ActionMenuFactory.this.controller.getSelectedGroups());
                if (item != null) {
                    if (ActionMenuFactory.this.controller.getMode() != 2) {
                        ActionMenuFactory.this.controller.cancelSelection();
                    }
                    if (item.mimeType == null) {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                ActionMenuFactory.this.controller.getHudLayer().showMessage(R.string.media_no_type);
                            }
                        });
                    } else if (item.mimeType.equals("image/gif")) {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                ActionMenuFactory.this.controller.getHudLayer().showMessage(R.string.no_gif);
                            }
                        });
                    } else {
                        ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                // nextInt(2) yields 0 or 1 with equal odds, so about half of the
                                // launches go through AdRunner.runWithAd with the editor launch as
                                // its action, and the rest open the editor directly.
                                int type = new Random().nextInt(2);
                                Runnable action = new Runnable() {
                                    public void run() {
                                        Uri uri = Uri.parse("file://" + item.path);
                                        EditorLauncher.openEditor((Activity) ActionMenuFactory.this.context, uri, 0);
                                    }
                                };
                                if (type == 0) {
                                    AdRunner.runWithAd((MainActivity) ActionMenuFactory.this.context, action);
                                } else {
                                    action.run();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Only opens the HUD's edit menu; no selection is read.
     */
    public ToolItem createEditPhotoItem() {
        return new ToolItem(this.context, R.string.edit, -1, new Runnable() {
            public void run() {
                ActionMenuFactory.this.controller.getHudLayer().showEditMenu();
            }
        });
    }

    /**
     * Creates DCIM/Collage/ under external storage if it does not exist, then on the UI thread
     * opens EditorLauncher's puzzle selection with that folder, half the time through AdRunner, as
     * the edit item does.
     */
    public ToolItem createCollageItem() {
        return new ToolItem(this.context, R.string.collage, -1, new Runnable() {
            public void run() {
                // The trailing slash stays in the string passed to openPuzzleSelect; java.io.File
                // drops it for the existence check and mkdirs.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/Collage/";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                ((MainActivity) ActionMenuFactory.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        int type = new Random().nextInt(2);
                        Runnable action = new Runnable() {
                            public void run() {
                                EditorLauncher.openPuzzleSelect((Activity) ActionMenuFactory.this.context, null, path, 0);
                            }
                        };
                        if (type == 0) {
                            AdRunner.runWithAd((MainActivity) ActionMenuFactory.this.context, action);
                        } else {
                            action.run();
                        }
                    }
                });
            }
        });
    }

    public ToolItem createLayoutItem() {
        return new ToolItem(this.context, R.string.layout, -1, new Runnable() {
            public void run() {
                ActionMenuFactory.this.controller.getHudLayer().showLayoutMenu();
            }
        });
    }

    /**
     * Switches mode 3 to mode 1 and leaves every other mode alone; group does the reverse, so the
     * two items toggle between modes 1 and 3.
     */
    public ToolItem createSlideItem() {
        return new ToolItem(this.context, R.string.slide, -1, new Runnable() {
            public void run() {
                if (ActionMenuFactory.this.controller.getMode() == 3) {
                    ActionMenuFactory.this.controller.setMode(1);
                }
            }
        });
    }

    /**
     * Mirror of slide: acts only in mode 1, setting mode 3.
     */
    public ToolItem createGroupItem() {
        return new ToolItem(this.context, R.string.group, -1, new Runnable() {
            public void run() {
                if (ActionMenuFactory.this.controller.getMode() == 1) {
                    ActionMenuFactory.this.controller.setMode(3);
                }
            }
        });
    }
}
