package photo.view.hd.gallery.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;

import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;
import com.prisario.adv.core.agent.BannerAgent;
import com.prisario.adv.core.agent.InterstitialAgent;
import com.prisario.adv.core.registry.AdRegistry;
import com.prisario.adv.core.registry.BannerHolder;
import com.prisario.adv.core.registry.InterstitialHolder;
import com.bumptech.glide.Glide;
import com.prisario.photoeditor.R;
import com.prisario.photoeditor.puzzle.share.PuzzleShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import photo.view.hd.gallery.activity.base.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** An interstitial that loads at once and closes when the test says so. */
    static class FakeInterstitial extends InterstitialAgent {
        boolean loaded;
        int loads;
        AdCallback callback;

        FakeInterstitial() {
            super(null);
        }

        public boolean isLoaded() { return loaded; }
        public boolean isLoading() { return false; }
        public void loadAd() { loads++; loaded = true; }
        public void setCallback(AdCallback callback) { this.callback = callback; }
        public void show() { loaded = false; callback.onAdOpened(); }
    }

    private static AgentFactory primaryOnly(final AdAgent agent) {
        return new AgentFactory() {
            @Override
            public AdAgent createAgent(int adType) {
                return adType == 0 ? agent : null;
            }
        };
    }

    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable action = new Runnable() {
        @Override
        public void run() {
            runs.incrementAndGet();
        }
    };

    @Test
    public void startRegistersPlacementsAndRequestsAdsThatNeverLoad() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        AdRegistry registry = AdRegistry.getInstance();
        assertTrue(registry.get(MyApplication.AD_KEY_BANNER) instanceof BannerHolder);
        assertTrue(registry.get(MyApplication.AD_KEY_INTERSTITIAL) instanceof InterstitialHolder);
        assertNull(registry.getLoadedAgent(MyApplication.AD_KEY_BANNER));
        assertNull(registry.getLoadedAgent(MyApplication.AD_KEY_INTERSTITIAL));
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdLog")) messages.add(item.msg);
        assertTrue(messages.toString(), messages.contains("AdmobBannerAdAgent->loadAd"));
        assertTrue(messages.toString(), messages.contains("AdmobBannerAdAgent: onAdFailedToLoad:3"));
        assertTrue(messages.toString(), messages.contains("AdmobInterstitialAdAgent: onAdFailedToLoad:3"));
    }

    @Test
    public void runWithAdRunsActionOnceAtOnceWhenNoAdIsReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdRunner.runWithAd(activity, action);
        assertEquals(1, runs.get());
    }

    @Test
    public void runWithAdRunsActionOnceAfterTheInterstitialCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FakeInterstitial ad = new FakeInterstitial();
        AdRegistry.getInstance().register(MyApplication.AD_KEY_INTERSTITIAL, new InterstitialHolder(primaryOnly(ad)));
        assertTrue(ad.isLoaded());

        AdRunner.runWithAd(activity, action);
        assertEquals(0, runs.get());
        ad.callback.onAdClosed();
        assertEquals(1, runs.get());
        // The spent ad is loaded again for the next tap.
        assertEquals(2, ad.loads);
    }

    private ViewGroup openShareScreenSlot() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleShareActivity.class).putExtra("path", "/sdcard/none.jpg");
        Activity share = Robolectric.buildActivity(PuzzleShareActivity.class, intent).setup().get();
        return share.findViewById(R.id.puzzle_share_banner_parent);
    }

    @Test
    public void shareScreenBannerSlotStaysEmptyUntilABannerIsLoaded() {
        assertEquals(0, openShareScreenSlot().getChildCount());

        final View adView = new View(RuntimeEnvironment.getApplication());
        BannerAgent banner = new BannerAgent(null) {
            public boolean isLoaded() { return true; }
            public boolean isLoading() { return false; }
            public void loadAd() { }
            public void setCallback(AdCallback callback) { }
            public void showIn(ViewGroup container) { container.addView(adView); }
            public View getView() { return adView; }
        };
        AdRegistry.getInstance().register(MyApplication.AD_KEY_BANNER, new BannerHolder(primaryOnly(banner)));
        assertSame(adView, openShareScreenSlot().getChildAt(0));
        Glide.tearDown();
    }
}
