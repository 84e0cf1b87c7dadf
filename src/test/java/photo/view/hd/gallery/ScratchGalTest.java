package photo.view.hd.gallery;

import android.media.ExifInterface;
import org.junit.Test;
import java.io.File;

public class ScratchGalTest extends GallerySupport {
    @Test
    public void exif() throws Exception {
        File f = new File(pics, "p1.jpg");
        System.out.println("LEN " + f.length());
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        try { exif.saveAttributes(); } catch (Throwable e) { e.printStackTrace(); }
        System.out.println("LEN " + f.length() + " same " + exif.getAttribute(ExifInterface.TAG_ORIENTATION) + " thumb " + exif.hasThumbnail());
        System.out.println("ORIENT " + new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }
}
