/*
 * Uses the same id selection as the banner factory, but every agent gets size code 1, which
 * AdmobBannerAdAgent turns into a medium rectangle.
 */
package com.prisario.adv.admob;

import android.content.Context;

import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;
import com.prisario.adv.core.agent.BannerAgent;

public class AdmobMediumBannerAgentFactory implements AgentFactory {

    private Context context;
    private String adUnitId;
    private String adBackupUnitId;

    @Override
    public AdAgent createAgent(int adType) {
        return createMediumBannerAgent(adType);
    }

    public AdmobMediumBannerAgentFactory(Context context, String adUnitId) {
        this(context, adUnitId, null);
    }

    public AdmobMediumBannerAgentFactory(Context context, String adUnitId, String adBackupUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adBackupUnitId = adBackupUnitId;
    }

    public BannerAgent createMediumBannerAgent(int adType) {
        // Type 0 uses the primary id and type 2 the backup only when one was supplied; anything
        // else yields null.
        if (adType == 0) {
            return new AdmobBannerAdAgent(context, adUnitId, 1);
        }
        if (adType == 2 && adBackupUnitId != null) {
            return new AdmobBannerAdAgent(context, adBackupUnitId, 1);
        }
        return null;
    }
}
