/*
 * A mutable pair of int bounds, start and end, with no checks.
 */
package photo.view.hd.gallery.tool;

public class Range {
    public int start;
    public int end;
}
