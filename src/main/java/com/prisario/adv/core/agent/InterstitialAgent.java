/*
 * Base for full-screen agents displayed with show(); the constructor does not keep its context.
 */
package com.prisario.adv.core.agent;

import android.content.Context;

public abstract class InterstitialAgent implements AdAgent {

    public InterstitialAgent(Context context) {

    }

    public abstract void show();
}
