/*
 * Wraps a private SharedPreferences file for the puzzle editor that stores the layout tag, the
 * stroke width, a template index per photo count and the free-layout background path, with every
 * setter writing asynchronously through apply.
 */
package com.prisario.photoeditor.puzzle.editor;

import android.content.Context;
import android.content.SharedPreferences;

public class PuzzlePreferences {
    private SharedPreferences preferences;

    public PuzzlePreferences(Context context) {
        preferences = context.getSharedPreferences("preference_puzzle", Context.MODE_PRIVATE);
    }

    public void setPuzzleTag(int tag) {
        preferences.edit().putInt("key_puzzle_tag", tag).apply();
    }

    public int getPuzzleTag() {
        return preferences.getInt("key_puzzle_tag", 0);
    }

    public void setPuzzleStroke(int value) {
        preferences.edit().putInt("key_puzzle_stroke", value).apply();
    }

    public int getPuzzleStroke() {
        // The stroke is 4 when nothing has been saved yet.
        return preferences.getInt("key_puzzle_stroke", 4);
    }

    public void setTemplateIndex(int size, int index) {
        // The key ends with size, so each photo count keeps its own index; for example, size 3
        // uses key_template_index_3.
        preferences.edit().putInt("key_template_index_" + size, index).apply();
    }

    public int getTemplateIndex(int size) {
        return preferences.getInt("key_template_index_" + size, 0);
    }

    public String getFreeSkin() {
        // null means no background has been chosen, and FreeEditorPage then uses bundled icon 0.
        return preferences.getString("key_free_skin", null);
    }

    public void setFreeSkin(String path) {
        preferences.edit().putString("key_free_skin", path).apply();
    }
}
