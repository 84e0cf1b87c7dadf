package photo.view.hd.gallery.model;

/**
 * One photo or video of the media store.
 */
public class MediaItem {
    /** Media store _ID; -1 marks an item with no store row. */
    public long id = -1;
    public String path;
    public String mimeType;
    public String contentUri;
    /** Milliseconds since 1970. */
    public long dateTaken;
    /** Degrees, 0, 90, 180 or 270. */
    public float orientation;
    public double latitude;
    public double longitude;
    /** 0 image, 1 video. */
    public int mediaType;
    public MediaFolder parentSet;
    /** 0 until the item is put in a SetState, then 1. */
    public int attachState;

    public int getMediaType() {
        return mediaType;
    }
}
