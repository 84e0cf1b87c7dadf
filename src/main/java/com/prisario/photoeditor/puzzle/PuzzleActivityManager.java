/*
 * Keeps a process-wide list of live activities and a small key-value store that they share.
 * Activities register and unregister themselves, and the stored values are dropped once the list
 * becomes empty. The image helpers walk the list and forward each change to the selected panel of
 * every PuzzleSelectActivity. finishAll drains the list from the end and then clears the values,
 * so the store never outlives the activities that filled it.
 */
package com.prisario.photoeditor.puzzle;

import android.app.Activity;

import com.prisario.photoeditor.puzzle.select.PuzzleSelectActivity;
import com.prisario.photoeditor.puzzle.select.SelectImage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PuzzleActivityManager {
    /**
     * Shared values keyed by string. They are cleared when the last activity unregisters or when
     * finishAll runs. The initial capacity of 2 is only a sizing hint, not a limit.
     */
    private static final Map<String, Object> values;
    /**
     * Registered activities in registration order; finishAll relies on this order when it pops
     * from the end.
     */
    private static final List<Activity> activities;

    static {
        activities = new LinkedList<Activity>();
        values = new HashMap<String, Object>(2);
    }

    /**
     * Duplicates are not checked, so an activity registered twice needs two unregister calls
     * before it leaves the list.
     */
    public static void register(Activity activity) {
        activities.add(activity);
    }

    /**
     * remove drops only the first matching entry. Once the list becomes empty, all shared values
     * are lost as well, so a value written before any registration survives only until the next
     * time the list empties.
     */
    public static void unregister(Activity activity) {
        activities.remove(activity);
        if (activities.isEmpty()) {
            clearValues();
        }
    }

    /**
     * Passing a null value deletes the key, so the map never holds a null value, and getValue
     * returns null both for a missing key and for a deleted one.
     */
    public static void putValue(String key, Object value) {
        if (value != null) {
            values.put(key, value);
            return;
        }
        values.remove(key);
    }

    /**
     * Returns an Object, so the caller must cast it to the type it stored.
     */
    public static Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Every registered PuzzleSelectActivity drops the image from its selection. Null entries and
     * other activity types are skipped.
     */
    public static void removeImage(SelectImage image) {
        Iterator<Activity> iterator = activities.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Activity activity = iterator.next();
                if ((activity != null) && ((activity instanceof PuzzleSelectActivity)))
                    ((PuzzleSelectActivity) activity).getSelectedPanel().removeImage(image);
            } else {
                return;
            }
        }
    }

    /**
     * Walks the list like removeImage, skipping null entries and other activity types, and
     * forwards the image and its new path to every select activity's panel.
     */
    public static void setImagePath(SelectImage image, String path) {
        Iterator<Activity> iterator = activities.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Activity activity = iterator.next();
                if ((activity == null) || (!(activity instanceof PuzzleSelectActivity)))
                    continue;
                ((PuzzleSelectActivity) activity).getSelectedPanel().setImagePath(image, path);
                continue;
            }
            return;
        }
    }

    /**
     * Pops from the end, so the most recently registered activity is handled first. Select
     * activities hand back the image at the path instead of being finished.
     */
    public static void finishAll(String path) {
        while (!activities.isEmpty()) {
            Activity activity = activities.remove(activities.size() - 1);
            if (activity != null) {
                if ((activity instanceof PuzzleSelectActivity))
                    ((PuzzleSelectActivity) activity).returnImageWithBucket(path);
                else
                    activity.finish();
            }
        }
        clearValues();
    }

    /**
     * Empties the store only; registered activities are left untouched.
     */
    public static void clearValues() {
        values.clear();
    }
}
