/*
 * Maps filter indexes 1 to 15 to new filter objects built with the given Context. It also builds
 * the full picker list: the caller's original item comes first, followed by one fresh instance per
 * index. createFilter builds a new object on every call, so filters are never shared between two
 * lists, though the original item may be.
 */
package com.prisario.photoeditor.filter.util;

import android.content.Context;

import com.prisario.photoeditor.filter.AmaroFilter;
import com.prisario.photoeditor.filter.BeautifyFilter;
import com.prisario.photoeditor.filter.BrannanFilter;
import com.prisario.photoeditor.filter.EarlybirdFilter;
import com.prisario.photoeditor.filter.HudsonFilter;
import com.prisario.photoeditor.filter.InkwellFilter;
import com.prisario.photoeditor.filter.KevinFilter;
import com.prisario.photoeditor.filter.N1977Filter;
import com.prisario.photoeditor.filter.NashvilleFilter;
import com.prisario.photoeditor.filter.PinkFilter;
import com.prisario.photoeditor.filter.PixarFilter;
import com.prisario.photoeditor.filter.SelectiveColorFilter;
import com.prisario.photoeditor.filter.SketchFilter;
import com.prisario.photoeditor.filter.SnowFilter;
import com.prisario.photoeditor.filter.WaldenFilter;
import com.prisario.photoeditor.filter.base.FilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The named filters by index. Index 0 is "no filter"; list entry i and createFilter(i) give the
 * same filter class.
 */
public class FilterFactory {
    /**
     * Must equal the highest case in createFilter, because createFilterList loops from 1 up to
     * this value. Raising it without adding a case puts null entries in the list, and adding a
     * case without raising it leaves that filter out of the list.
     */
    public static final int FILTER_COUNT = 15;

    /**
     * A new filter for the index, or null for index 0 (no filter).
     */
    public static FilterItem createFilter(int index, Context context) {
        switch (index) {
            case 1:
                return new BeautifyFilter(context);
            case 2:
                return new WaldenFilter(context);
            case 3:
                return new AmaroFilter(context);
            case 4:
                return new BrannanFilter(context);
            case 5:
                return new EarlybirdFilter(context);
            case 6:
                return new HudsonFilter(context);
            case 7:
                return new KevinFilter(context);
            case 8:
                return new NashvilleFilter(context);
            case 9:
                return new N1977Filter(context);
            case 10:
                return new PixarFilter(context);
            case 11:
                return new InkwellFilter(context);
            case 12:
                return new PinkFilter(context);
            case 13:
                return new SelectiveColorFilter(context);
            case 14:
                return new SketchFilter(context);
            case 15:
                return new SnowFilter(context);
            // Index 0, negative indexes and anything above 15 all end here.
            default:
                return null;
        }
    }

    /**
     * original first, then each named filter.
     */
    public static List<FilterItem> createFilterList(Context context, FilterItem original) {
        List<FilterItem> filters = new ArrayList<>();
        filters.add(original);
        // Starts at 1 because slot 0 already holds original, so with FILTER_COUNT 15 the list has
        // 16 entries.
        for (int i = 1; i <= FILTER_COUNT; i++) {
            filters.add(createFilter(i, context));
        }
        return filters;
    }
}
