/*
 * Parcelable pairing of an image path with an integer index; equals and hashCode use both fields,
 * so the same path at a different index counts as a different entry.
 */
package com.prisario.photoeditor.puzzle.select;

import android.os.Parcel;
import android.os.Parcelable;

public class SelectImage implements Parcelable {
    public int index;
    public String path;

    public SelectImage(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order written here must match the read order in the Parcel constructor: index
        // first, then path.
        dest.writeInt(index);
        dest.writeString(path);
    }

    protected SelectImage(Parcel in) {
        this.index = in.readInt();
        this.path = in.readString();
    }

    public static final Parcelable.Creator<SelectImage> CREATOR = new Creator<SelectImage>() {
        @Override
        public SelectImage createFromParcel(Parcel source) {
            return new SelectImage(source);
        }

        @Override
        public SelectImage[] newArray(int size) {
            return new SelectImage[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SelectImage that = (SelectImage) o;

        if (index != that.index) return false;
        return path != null ? path.equals(that.path) : that.path == null;

    }

    @Override
    public int hashCode() {
        int result = index;
        // Combines the two fields with the usual multiplier of 31; a null path contributes 0.
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }
}
