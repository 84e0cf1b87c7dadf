/*
 * Returns the given unit id unchanged in every case, including null or empty input.
 */
package com.prisario.adv.core;

import android.text.TextUtils;

public class AdUtils {

    public static String normalizeUnitId(String adUnitId) {
        if (TextUtils.isEmpty(adUnitId)) {
            return adUnitId;
        }
        return adUnitId;
    }
}
