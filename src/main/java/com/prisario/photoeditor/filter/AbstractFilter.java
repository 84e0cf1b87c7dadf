/*
 * Extends FilterItem by passing both shader sources straight to it, and leaves level setting,
 * enabled state and level bounds for subclasses to define.
 */
package com.prisario.photoeditor.filter;

import com.prisario.photoeditor.filter.base.FilterItem;

public abstract class AbstractFilter extends FilterItem {

	public AbstractFilter(String vertexShaderSource, String fragmentShaderSource) {
		super(vertexShaderSource, fragmentShaderSource);
	}

	public abstract void setLevel(int level);

	public abstract boolean isEnabled();

	public abstract int getMinLevel();

	public abstract int getMaxLevel();

}
