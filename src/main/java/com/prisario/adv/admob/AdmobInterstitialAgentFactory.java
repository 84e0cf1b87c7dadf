/*
 * Creates interstitial agents for one primary unit id and an optional backup id; with the
 * two-argument constructor the backup is null, so only type 0 yields an agent.
 */
package com.prisario.adv.admob;

import android.content.Context;

import com.prisario.adv.core.agent.AdAgent;
import com.prisario.adv.core.agent.AgentFactory;

public class AdmobInterstitialAgentFactory implements AgentFactory {

    private Context context;
    private String adUnitId;
    private String adBackupUnitId;

    @Override
    public AdAgent createAgent(int adType) {
        return createInterstitialAgent(adType);
    }

    public AdmobInterstitialAgentFactory(Context context, String adUnitId) {
        this(context, adUnitId, null);
    }

    public AdmobInterstitialAgentFactory(Context context, String adUnitId, String adBackupUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.adBackupUnitId = adBackupUnitId;
    }

    public AdmobInterstitialAdAgent createInterstitialAgent(int adType) {
        // Type 0 selects the primary id and type 2 the backup when present; every other case
        // returns null, which callers must handle.
        if (adType == 0) {
            return new AdmobInterstitialAdAgent(context, adUnitId);
        }
        if (adType == 2 && adBackupUnitId != null) {
            return new AdmobInterstitialAdAgent(context, adBackupUnitId);
        }
        return null;
    }
}
