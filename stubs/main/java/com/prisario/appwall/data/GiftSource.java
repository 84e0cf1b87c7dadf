package com.prisario.appwall.data;

import com.prisario.appwall.GiftEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app wall library's gift list: it holds no gifts.
 */
public class GiftSource {

    public interface Filter {
        /** True leaves the gift out. */
        boolean filter(GiftEntity giftEntity);
    }

    /** The gifts the filter keeps: none here. */
    public List<GiftEntity> getGifts(Filter filter) {
        return new ArrayList<>();
    }
}
