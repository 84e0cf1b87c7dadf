/*
 * Tests WeightedRandomPicker.pickItems: in order, every item is kept, zero weight included; at
 * random, zero-weight items are dropped and the rest are ordered by weighted draws.
 */
package com.prisario.adv.core;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WeightedRandomPickerTest {

    private final List<WeightedRandomPicker.WeightedItem<String>> items = Arrays.asList(
            new WeightedRandomPicker.WeightedItem<>("A", 3),
            new WeightedRandomPicker.WeightedItem<>("B", 0),
            new WeightedRandomPicker.WeightedItem<>("C", 2));

    @Test
    public void inOrderKeepsEveryItemInTheGivenOrder() {
        assertEquals(Arrays.asList("A", "B", "C"), new WeightedRandomPicker<String>().pickItems(items, false));
    }

    @Test
    public void randomDropsZeroWeightAndPutsHeavierFirstByWeight() {
        WeightedRandomPicker<String> picker = new WeightedRandomPicker<>();
        int aFirst = 0;
        // With p = 0.6 over 4000 runs the standard deviation is about 0.0077, so the 0.04
        // tolerance is about five of them.
        int runs = 4000;
        for (int i = 0; i < runs; i++) {
            List<String> picked = picker.pickItems(items, true);
            assertEquals(2, picked.size());
            assertTrue(picked.containsAll(Arrays.asList("A", "C")));
            if (picked.get(0).equals("A")) aFirst++;
        }
        // Weights 3 and 2: A comes first in 3 of 5 picks.
        assertEquals(0.6, aFirst / (double) runs, 0.04);
    }
}
