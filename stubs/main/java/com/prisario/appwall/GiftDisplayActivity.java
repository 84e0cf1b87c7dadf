package com.prisario.appwall;

import android.app.Activity;
import android.content.Context;

import com.prisario.adv.core.AdCallback;

import java.util.ArrayList;

/**
 * Stand-in for the app wall library's full-screen gift screen. There are no gifts to show, so
 * start() opens nothing and reports the gift as opened and closed at once.
 */
public class GiftDisplayActivity extends Activity {

    public static void start(Context context, GiftEntity gift, ArrayList<GiftEntity> others, AdCallback callback) {
        if (callback != null) {
            callback.onAdOpened();
            callback.onAdClosed();
        }
    }
}
