/*
 * Keeps an ordered list of SelectImage entries made from file paths. It offers a nine-item
 * fullness check and lookups by position or by path.
 */
package com.prisario.photoeditor.puzzle.select;

import com.lb.library.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

public class SelectImageList {
    /**
     * getImages hands out this same list, so a caller that changes it changes the selection.
     */
    private final ArrayList<SelectImage> images = new ArrayList<>();

    public SelectImageList() {

    }

    public void addPaths(List<String> list) {
        for (String path : list) {
            images.add(new SelectImage(path));
        }
    }

    public void removeImage(final SelectImage target) {
        CollectionUtil.remove(images, new CollectionUtil.Filter<SelectImage>() {
            @Override
            public boolean accept(SelectImage t) {
                // Matches with target.equals, the same test that setImagePath uses.
                return target.equals(t);
            }
        });
    }

    public void setImagePath(SelectImage source, String dest) {
        for (SelectImage image : images) {
            if (image.equals(source)) {
                image.path = dest;
            }
        }
    }

    public boolean isFull() {
        // Nine is the cap. addImage and addPaths do not check it; the pager checks it before
        // adding.
        return images.size() >= 9;
    }

    public void addImage(String path) {
        images.add(new SelectImage(path));
    }

    public void removeAt(int position) {
        // Out-of-range positions, including -1, are ignored.
        if (position >= 0 && position < images.size()) {
            images.remove(position);
        }
    }

    public void clear() {
        images.clear();
    }

    public String getImagePath(int position) {
        return images.get(position).path;
    }

    public int size() {
        return images.size();
    }

    public ArrayList<SelectImage> getImages() {
        return images;
    }

    public boolean containsPath(String path) {
        for (SelectImage image : images) {
            // Compares with path.equals, so entries whose path is null never match.
            if (path.equals(image.path))
                return true;
        }
        return false;
    }

}
