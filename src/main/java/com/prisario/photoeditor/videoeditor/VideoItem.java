package com.prisario.photoeditor.videoeditor;

import java.io.Serializable;
import java.util.Objects;

public class VideoItem implements Serializable {
    private int index;//视频的唯一标识

    private String name;                //视频名称
    private int duration;    //时长

    private String path;                //视频路径

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Equality looks at index and path. index is never given a value, so items with the same path
     * are equal even if their name or duration differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VideoItem other = (VideoItem) obj;
        if (index != other.index)
            return false;
        return Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
