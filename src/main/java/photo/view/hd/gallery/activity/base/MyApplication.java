/*
 * Sets up process-wide state when the application is created. It keeps itself in a static field,
 * which other classes read, for example for a content resolver. It registers two ad units under
 * fixed keys with the ad registry. It installs an editor callback that puts a loaded banner into a
 * given parent view.
 */
package photo.view.hd.gallery.activity.base;

import android.app.Application;
import android.view.ViewGroup;

import com.prisario.adv.admob.AdmobProvider;
import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.BannerAgent;
import com.prisario.adv.core.registry.AdRegistry;
import com.prisario.photoeditor.model.EditorLauncher;

public class MyApplication extends Application {

    /**
     * Null until onCreate runs; code reading it before the application is created gets null.
     */
    public static MyApplication instance;

    /** Ad placement keys: the collage share screen's banner and the interstitial before the editor. */
    public static final String AD_KEY_BANNER = "share_banner";
    public static final String AD_KEY_INTERSTITIAL = "editor_interstitial";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The ads SDK's published sample unit ids.
        AdmobProvider admob = new AdmobProvider();
        admob.bannerAdUnits.put(AD_KEY_BANNER, "ca-app-pub-3940256099942544/6300978111");
        admob.interstitialAdUnits.put(AD_KEY_INTERSTITIAL, "ca-app-pub-3940256099942544/1033173712");
        admob.registerAgents(this, AdRegistry.getInstance());
        EditorLauncher.setCallback(new EditorLauncher.Callback() {
            @Override
            public void apply(ViewGroup bannerParent) {
                AdAgent agent = AdRegistry.getInstance().getLoadedAgent(AD_KEY_BANNER);
                // Nothing is shown when no agent is loaded for the key or it is not a banner.
                if (agent instanceof BannerAgent) ((BannerAgent) agent).showIn(bannerParent);
            }
        });
    }
}
