/*
 * Tests the app's ad wiring under Robolectric. The application registers banner and interstitial
 * placements in AdRegistry at start. AdRunner.runWithAd runs its action at once or after an
 * interstitial closes. The share screen fills its banner slot only from a loaded banner. The tests
 * act as the ads SDK by reading its interstitial's listener through reflection and calling its
 * callbacks, and they replace placements by registering holders built with primaryOnly.
 */
package photo.view.hd.gallery.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.prisario.adv.admob.AdmobInterstitialAdAgent;
import com.prisario.adv.core.AdCallback;
import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;
import com.prisario.adv.core.agent.BannerAgent;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import photo.view.hd.gallery.activity.base.MyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The listener the app set on the ads SDK's interstitial: a test's call reports what the SDK would. */
    private static AdListener sdk(AdmobInterstitialAdAgent agent) {
        // Both fields are private, so they are read by name through reflection. The assertion
        // fails if the agent never set a listener.
        InterstitialAd ad = ReflectionHelpers.getField(agent, "interstitialAd");
        AdListener listener = ReflectionHelpers.getField(ad, "listener");
        assertNotNull("no listener on the SDK's ad", listener);
        return listener;
    }

    private static AgentFactory primaryOnly(final AdAgent agent) {
        return new AgentFactory() {
            @Override
            public AdAgent createAgent(int adType) {
                // Only ad type 0 yields the given agent, and every other type yields null, so the
                // holder has that one agent alone.
                return adType == 0 ? agent : null;
            }
        };
    }

    /**
     * JUnit makes a new instance for each test method, so the count starts at zero in each test.
     */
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
        // Right after start, neither placement has a loaded agent.
        assertNull(registry.getLoadedAgent(MyApplication.AD_KEY_BANNER));
        assertNull(registry.getLoadedAgent(MyApplication.AD_KEY_INTERSTITIAL));
        shadowMainLooper().idleFor(Duration.ofSeconds(1)); // the SDK's answers
        List<String> messages = new ArrayList<>();
        // Gathers the messages logged under the AdLog tag to check which requests and failures
        // were reported.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdLog")) messages.add(item.msg);
        assertTrue(messages.toString(), messages.contains("AdmobBannerAdAgent->loadAd"));
        assertTrue(messages.toString(), messages.contains("AdmobBannerAdAgent: onAdFailedToLoad:3"));
        assertTrue(messages.toString(), messages.contains("AdmobInterstitialAdAgent: onAdFailedToLoad:3"));
    }

    @Test
    public void runWithAdRunsActionOnceAtOnceWhenNoAdIsReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No interstitial is loaded, so the action runs at once, exactly one time.
        AdRunner.runWithAd(activity, action);
        assertEquals(1, runs.get());
    }

    @Test
    public void runWithAdRunsActionOnceAfterTheInterstitialClosesAndTheNextOneLoads() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdmobInterstitialAdAgent ad = new AdmobInterstitialAdAgent(activity, "unit");
        InterstitialHolder holder = new InterstitialHolder(primaryOnly(ad));
        AdRegistry.getInstance().register(MyApplication.AD_KEY_INTERSTITIAL, holder);
        // Reports a loaded ad, so the holder now has a ready interstitial for runWithAd.
        sdk(ad).onAdLoaded();

        AdRunner.runWithAd(activity, action);
        sdk(ad).onAdOpened();
        // While the ad is open, the action must not have run yet.
        assertEquals(0, runs.get());
        sdk(ad).onAdClosed();
        assertEquals(1, runs.get());
        // After the close, the action has run once and the holder keeps no spent ad as loaded.
        assertNull(holder.getLoadedAgent());
        // The spent ad is loaded again for the next tap: the SDK reports the next ad to the reload's listener.
        shadowMainLooper().idle();
        sdk(ad).onAdLoaded();
        // The same agent becomes the holder's loaded agent again after the second load report.
        assertSame(ad, holder.getLoadedAgent());
    }

    private ViewGroup openShareScreenSlot() {
        // The path extra points to a file that doesn't exist, and the screen still opens with its
        // banner slot.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleShareActivity.class).putExtra("path", "/sdcard/none.jpg");
        Activity share = Robolectric.buildActivity(PuzzleShareActivity.class, intent).setup().get();
        return share.findViewById(R.id.puzzle_share_banner_parent);
    }

    @Test
    public void shareScreenBannerSlotStaysEmptyUntilABannerIsLoaded() {
        // Only the placement registered at start is present, and it has loaded nothing, so the
        // slot has no children.
        assertEquals(0, openShareScreenSlot().getChildCount());

        final View adView = new View(RuntimeEnvironment.getApplication());
        // A banner that always reports itself loaded and puts adView into the container it is
        // shown in.
        BannerAgent banner = new BannerAgent(null) {
            public boolean isLoaded() { return true; }
            public boolean isLoading() { return false; }
            public void loadAd() { }
            public void setCallback(AdCallback callback) { }
            public void showIn(ViewGroup container) { container.addView(adView); }
            public View getView() { return adView; }
        };
        AdRegistry.getInstance().register(MyApplication.AD_KEY_BANNER, new BannerHolder(primaryOnly(banner)));
        // A share screen opened after the registration shows adView as the first child of its
        // slot.
        assertSame(adView, openShareScreenSlot().getChildAt(0));
        // This class has no After hook, so Glide is reset here, after the last share screen opens.
        Glide.tearDown();
    }
}
