package com.prisario.photoeditor.filter.base;

/**
 * Shared filter settings. variant 0 picks the first shader variant of filters that have two.
 */
public class FilterConfig {
    public static int variant = 0;
}
