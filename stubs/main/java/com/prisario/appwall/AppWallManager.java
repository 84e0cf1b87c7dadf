package com.prisario.appwall;

import com.prisario.appwall.data.GiftSource;

/**
 * Stand-in for the app wall library (a remote list of promoted apps, "gifts"): it has no gift
 * source, so there is never a gift to show.
 */
public class AppWallManager {

    private static final AppWallManager instance = new AppWallManager();

    public static AppWallManager getInstance() {
        return instance;
    }

    /** The loaded gift list; the stand-in loads none. */
    public GiftSource getGiftSource() {
        return null;
    }
}
