/*
 * Shows a slideshow by building a SlideShowView in code, giving it a new PhotoDataSource and
 * setting that view as the whole content.
 */
package photo.view.hd.gallery.activity;

import android.os.Bundle;

import photo.view.hd.gallery.activity.base.BaseActivity;
import photo.view.hd.gallery.mediaset.PhotoDataSource;
import photo.view.hd.gallery.view.SlideShowView;

/**
 *
 * 幻灯片界面
 */
public class SlideShowActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SlideShowView slideShowView = new SlideShowView(this);
        slideShowView.setDataSource(new PhotoDataSource());
        setContentView(slideShowView);
    }
}
