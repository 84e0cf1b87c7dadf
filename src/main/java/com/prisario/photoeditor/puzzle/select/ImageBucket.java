/*
 * Holds one media folder's id, name, image count and cover path; createAll gives the "all images"
 * entry, whose bucketId stays 0, which SelectBodyPanel reads as no folder filter.
 */
package com.prisario.photoeditor.puzzle.select;

import android.content.Context;

import com.prisario.photoeditor.R;

public class ImageBucket {
    public int bucketId;
    public int imageCount;
    public String name;
    public String coverPath;

    public static ImageBucket createAll(Context c) {
        ImageBucket bucket = new ImageBucket();
        bucket.name = c.getString(R.string.puzzle_all_image);
        return bucket;
    }
}
