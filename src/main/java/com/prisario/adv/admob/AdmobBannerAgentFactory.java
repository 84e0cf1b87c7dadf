/*
 * Creates smart-banner agents for one primary unit id and an optional backup id; with the
 * two-argument constructor the backup is null, so only type 0 yields an agent.
 */
package com.prisario.adv.admob;

import android.content.Context;

import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;
import com.prisario.adv.core.agent.BannerAgent;

public class AdmobBannerAgentFactory implements AgentFactory {

    private Context context;
    private String adUnitId;
    private String adBackupUnitId;

    @Override
    public AdAgent createAgent(int adType) {
        return createBannerAgent(adType);
    }

    public AdmobBannerAgentFactory(Context context, String adUnitId) {
        this(context, adUnitId, null);
    }

    public AdmobBannerAgentFactory(Context context, String adUnitId, String adBackupUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adBackupUnitId = adBackupUnitId;
    }

    public BannerAgent createBannerAgent(int adType) {
        // Type 0 uses the primary id and type 2 the backup id when one was given; any other type,
        // or type 2 without a backup, returns null.
        if (adType == 0) {
            return new AdmobBannerAdAgent(context, adUnitId, 0);
        }
        if (adType == 2 && adBackupUnitId != null) {
            return new AdmobBannerAdAgent(context, adBackupUnitId, 0);
        }
        return null;
    }
}
