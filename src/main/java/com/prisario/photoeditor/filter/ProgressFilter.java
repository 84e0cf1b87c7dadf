package com.prisario.photoeditor.filter;

import com.prisario.photoeditor.filter.base.FilterItem;

/**
 * Filter driven by an integer progress; getProgress returns that progress, and getMinimum gives
 * its lower bound.
 */
public abstract class ProgressFilter extends FilterItem {
    public ProgressFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public abstract void setProgress(int progress);

    public abstract boolean isDefault();

    public abstract int getProgress();

    public abstract int getMinimum();
}
