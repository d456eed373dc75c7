/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: one picked image or video file.
 */
package com.luck.picture.lib.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A picked file: its path (the picker lists files, so path and realPath are the same file), the
 * cropped copy if it was cropped, its MIME type, size in bytes, pixel size and, for a video, its
 * length in milliseconds. Two media are equal when they name the same path.
 */
public class LocalMedia implements Parcelable {
    private long id;
    private String path;
    private String realPath;
    private String cutPath;
    private String mimeType;
    private long size;
    private int width;
    private int height;
    private long duration;

    public LocalMedia() {
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getRealPath() { return realPath; }
    public void setRealPath(String realPath) { this.realPath = realPath; }
    public String getCutPath() { return cutPath; }
    public void setCutPath(String cutPath) { this.cutPath = cutPath; }
    public boolean isCut() { return !TextUtils.isEmpty(cutPath); }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalMedia && TextUtils.equals(path, ((LocalMedia) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(realPath);
        dest.writeString(cutPath);
        dest.writeString(mimeType);
        dest.writeLong(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
    }

    public static final Creator<LocalMedia> CREATOR = new Creator<LocalMedia>() {
        @Override
        public LocalMedia createFromParcel(Parcel in) {
            LocalMedia media = new LocalMedia();
            media.id = in.readLong();
            media.path = in.readString();
            media.realPath = in.readString();
            media.cutPath = in.readString();
            media.mimeType = in.readString();
            media.size = in.readLong();
            media.width = in.readInt();
            media.height = in.readInt();
            media.duration = in.readLong();
            return media;
        }

        @Override
        public LocalMedia[] newArray(int size) {
            return new LocalMedia[size];
        }
    };
}
