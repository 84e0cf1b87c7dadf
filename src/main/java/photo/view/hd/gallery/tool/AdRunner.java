package photo.view.hd.gallery.tool;

import android.app.Activity;

import com.lb.library.MainHandler;
import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.InterstitialAgent;
import com.prisario.adv.core.registry.AdHolder;
import com.prisario.adv.core.registry.AdRegistry;
import com.prisario.adv.gift.GiftAdHelper;

import photo.view.hd.gallery.activity.base.MyApplication;

/**
 * Runs an action behind a full-screen ad: a loaded interstitial, else a gift, else at once.
 */
public class AdRunner {

    public static void runWithAd(Activity activity, final Runnable action) {
        final AdHolder holder = AdRegistry.getInstance().get(MyApplication.AD_KEY_INTERSTITIAL);
        AdAgent agent = holder == null ? null : holder.getLoadedAgent();
        if (agent instanceof InterstitialAgent) {
            agent.setCallback(new AdCallback() {
                @Override
                public void onAdClosed() {
                    action.run();
                    // The shown ad is spent: load the next one once the agent has handled the close, as
                    // it detaches its listener after this callback.
                    MainHandler.get().post(new Runnable() {
                        @Override
                        public void run() {
                            holder.load();
                        }
                    });
                }
            });
            ((InterstitialAgent) agent).show();
        } else if (GiftAdHelper.hasValidGift()) {
            GiftAdHelper.show(activity, new AdCallback() {
                @Override
                public void onAdClosed() {
                    action.run();
                }
            });
        } else {
            action.run();
        }
    }
}
