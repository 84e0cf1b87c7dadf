/*
 * Chooses which app-wall gift to promote and opens GiftDisplayActivity with it, all through static
 * state shared by every caller. refreshGift keeps the current gift until it is installed or
 * disabled, or until recordShown retires it after three shows. It then moves on to the next gift
 * by id. show refreshes, passes the current gift plus up to three others from collectGifts, and
 * then counts the show.
 */
package com.prisario.adv.gift;

import android.content.Context;

import com.prisario.adv.core.AdCallback;
import com.prisario.appwall.AppWallManager;
import com.prisario.appwall.GiftDisplayActivity;
import com.prisario.appwall.GiftEntity;
import com.prisario.appwall.data.GiftSource;

import java.util.ArrayList;
import java.util.List;

public class GiftAdHelper {

    /**
     * Id of the most recently chosen gift; the next choice is the first gift in list order with a
     * larger id.
     */
    private static int lastShownId;
    private static GiftEntity currentGift;
    private static int shownCount;

    public static void refreshGift() {
        // The current gift is kept across calls; a new one is searched for only when there is none
        // or it is no longer usable.
        if (currentGift == null || currentGift.isInstalled() || currentGift.isDisabled()) {
            currentGift = null;
            GiftSource giftSource = AppWallManager.getInstance().getGiftSource();
            if (giftSource == null) {
                return;
            }
            List<GiftEntity> gift = giftSource.getGifts(new GiftSource.Filter() {
                @Override
                public boolean filter(GiftEntity giftEntity) {
                    return giftEntity.isDisabled() || giftEntity.isInstalled();
                }
            });
            if (gift == null || gift.size() == 0) {
                return;
            }
            for (GiftEntity entity : gift) {
                // With gift ids 3, 5, 9 in list order and lastShownId 5, this picks 9; with
                // lastShownId 9 nothing qualifies, and the fallback below wraps to 3.
                if (entity.getId() > lastShownId) {
                    currentGift = entity;
                    break;
                }
            }
            if (currentGift == null) {
                currentGift = gift.get(0);
            }
            lastShownId = currentGift.getId();
        }

    }

    public static void recordShown() {
        ++shownCount;
        // After the third show the gift is dropped, so the next refresh rotates to another one.
        if (shownCount == 3) {
            shownCount = 0;
            currentGift = null;
        }

    }


    private static ArrayList<GiftEntity> collectGifts() {
        ArrayList<GiftEntity> giftList = new ArrayList<>();
        GiftSource giftSource = AppWallManager.getInstance().getGiftSource();
        if (giftSource == null) {
            return giftList;
        }
        List<GiftEntity> giftEntities = giftSource.getGifts(new GiftSource.Filter() {
            @Override
            public boolean filter(GiftEntity giftEntity) {
                return giftEntity.isDisabled() || giftEntity.isInstalled();
            }
        });
        if (giftEntities == null || giftEntities.size() == 0) {
            return giftList;
        }
        for (int i = 0; i < giftEntities.size(); i++) {
            if (giftList.size() >= 3) {
                break;
            }
            GiftEntity entity = giftEntities.get(i);
            // Because show refreshes first, lastShownId equals the current gift's id, so the
            // extras never repeat it; at most three are collected.
            if (entity.getId() != lastShownId) {
                giftList.add(entity);
            }
        }
        return giftList;
    }

    public static boolean hasValidGift() {
        refreshGift();
        // Refresh runs first, so a gift that became installed or disabled is replaced, when
        // another is available, before the check.
        return currentGift != null && !currentGift.isInstalled() && !currentGift.isDisabled();
    }

    public static void show(Context context, AdCallback callback) {
        refreshGift();
        // currentGift can still be null here when the source returns no gifts; recordShown runs
        // only after the activity start call returns.
        GiftDisplayActivity.start(context, currentGift, collectGifts(), callback);
        recordShown();
    }
}
