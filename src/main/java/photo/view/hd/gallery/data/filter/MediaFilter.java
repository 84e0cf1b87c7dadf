/*
 * One predicate over media items; matches decides whether an item passes.
 */
package photo.view.hd.gallery.data.filter;

import photo.view.hd.gallery.model.MediaItem;

public interface MediaFilter {
    boolean matches(MediaItem item);
}
