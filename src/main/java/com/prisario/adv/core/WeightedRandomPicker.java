package com.prisario.adv.core;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class WeightedRandomPicker<T> {

    /**
     * The weighted item.
     */
    public static class WeightedItem<T> {

        public T item;
        public int weight;

        public WeightedItem(T item, int weight) {
            this.item = item;
            this.weight = weight;
        }
    }

    /**
     * Pick the items either in random order based on the weight of each item, or in the given order.
     *
     * @param items    the weighted items.
     * @param inRandom true if pick in random, false if pick in order.
     * @return the list of picked items.
     */
    public List<T> pickItems(List<WeightedItem<T>> items, boolean inRandom) {
        return inRandom ? pickRandomly(items) : pickInOrder(items);
    }

    /**
     * Pick items randomly on weighted items, stopping once only zero-weight items remain.
     */
    private List<T> pickRandomly(List<WeightedItem<T>> items) {
        // Works on a copy, so the caller's list is left intact.
        List<WeightedItem<T>> itemList = new LinkedList<WeightedItem<T>>(items);
        List<T> pickedList = new LinkedList<T>();
        Random random = new Random();
        while (!itemList.isEmpty()) {
            // compute total weight in the rest of items
            int totalWeight = 0;
            for (WeightedItem<T> weightedItem : itemList) {
                totalWeight += weightedItem.weight;
            }

            // break if all rest of items has zero weight.
            if (totalWeight == 0) {
                break;
            }

            // pick a random item based on the weights
            int pickIndex = 0;
            // Example: weights [3, 0, 2] give a total of 5 and a pick in 0..4. Picks 0-2 select
            // the first item and 3-4 the third.
            int picked = random.nextInt(totalWeight);
            int weight = 0;
            for (int i = 0; i < itemList.size(); i++) {
                weight += itemList.get(i).weight;
                if (picked < weight) {
                    pickIndex = i;
                    break;
                }
            }

            // remove the item at `pickIndex` and append its info to return list
            WeightedItem<T> removedItem = itemList.remove(pickIndex);
            pickedList.add(removedItem.item);
        }

        return pickedList;
    }

    /**
     * Pick items in order on weighted items.
     */
    private List<T> pickInOrder(List<WeightedItem<T>> items) {
        List<T> pickedList = new LinkedList<T>();
        // Unlike the random pick, this keeps zero-weight items.
        for (WeightedItem<T> weightedItem : items) {
            pickedList.add(weightedItem.item);
        }
        return pickedList;
    }
}
