/*
 * The start command: Robolectric is this Android app's host. It does the host's part and nothing else: mounts the
 * emulated external storage, copies the pictures and videos of the folder named by -Dfolder into DCIM/<its name>,
 * starts the stand-in services (media store, download server, media extractor and muxer, wallpaper, the player's
 * and media retriever's reading of each file), launches the manifest's launcher activity through its intent (or the
 * activity named by -Dactivity with the data URI -Ddata), lets it settle and writes a PNG screenshot of its window to
 * -Dshot. See README.md for the command.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.download.AssetServer;
import stubs.media.MediaStoreProvider;
import stubs.media.Mp4Extractor;
import stubs.media.Mp4Muxer;
import stubs.wallpaper.WallpaperShadow;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Mp4Extractor.class, Mp4Muxer.class, WallpaperShadow.class})
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        String folder = System.getProperty("folder");
        if (folder != null && !folder.isEmpty()) {
            File source = new File(folder).getAbsoluteFile();
            File target = new File(root, Environment.DIRECTORY_DCIM + "/" + source.getName());
            target.mkdirs();
            File[] files = source.listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.isFile()) {
                    File copy = new File(target, file.getName());
                    Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Mp4Extractor.playable(copy);
                }
            }
        }
        MediaStoreProvider.register();
        AssetServer.start();

        String activityName = System.getProperty("activity");
        Intent intent;
        if (activityName == null || activityName.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = new Intent().setClassName(context, activityName);
            String data = System.getProperty("data");
            if (data != null && !data.isEmpty()) {
                intent.setData(Uri.parse(data));
                if ("file".equals(intent.getData().getScheme())) {
                    // A file named by the user is known to the media store and the player as a device's would be.
                    File file = new File(intent.getData().getPath());
                    context.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", file.getAbsolutePath(), null);
                    Mp4Extractor.playable(file);
                }
            }
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "screenshot.png");
        try (OutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + type.getName() + " written to " + new File(shot).getAbsolutePath());
    }
}
