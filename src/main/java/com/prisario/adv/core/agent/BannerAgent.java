/*
 * Base for agents whose ad is a view: subclasses place it into a container with showIn and expose
 * it through getView; the context argument is not kept.
 */
package com.prisario.adv.core.agent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class BannerAgent implements AdAgent {

    public BannerAgent(Context context) {

    }

    public abstract void showIn(ViewGroup container);

    public abstract View getView();

}
