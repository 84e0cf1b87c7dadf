/*
 * Shared base for the app's activities, adding nothing to AppCompatActivity.
 */
package photo.view.hd.gallery.activity.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
