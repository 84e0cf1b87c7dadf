package com.prisario.appwall;

/**
 * Stand-in for the app wall library's gift (a promoted app). The stand-in never makes one.
 */
public class GiftEntity {

    public int getId() {
        return 0;
    }

    public boolean isInstalled() {
        return false;
    }

    public boolean isDisabled() {
        return false;
    }
}
