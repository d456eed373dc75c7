/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the list of the device's picture and video files, with a check box each.
 */
package com.luck.picture.lib;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image and video files under the device's Pictures, DCIM and Movies folders, newest
 * first, less those the settings leave out (kind, size, video length). A tap checks or unchecks a
 * file within the limits: in single mode a new check replaces the old one; otherwise at most
 * maxSelectNum files (maxVideoSelectNum for videos), all images or all videos.
 */
final class MediaListView extends ListView {
    private static final String[] FOLDERS = {Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES};

    private final PictureSelectionConfig config;
    private final Runnable onChange;
    private final List<LocalMedia> media = new ArrayList<>();
    private final List<LocalMedia> selected = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    /**
     * onChange runs after each check or uncheck by the user.
     */
    MediaListView(Context context, PictureSelectionConfig config, Runnable onChange) {
        super(context);
        this.config = config;
        this.onChange = onChange;
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> toggle(media.get(position)));
        reload();
        setSelectedMedia(config.selectionMedias);
    }

    /**
     * Walks the Pictures, DCIM and Movies folders on disk, skipping any name that starts with a
     * dot, and shows one flat list sorted newest first by modification time; the library instead
     * queries MediaStore and groups the files into albums.
     */
    void reload() {
        media.clear();
        List<File> files = new ArrayList<>();
        for (String folder : FOLDERS) {
            collect(Environment.getExternalStoragePublicDirectory(folder), files);
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            LocalMedia item = fromFile(file);
            if (item != null && isListed(item)) media.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The checked files in the order they were checked, with their pixel sizes.
     */
    ArrayList<LocalMedia> getSelectedMedia() {
        for (LocalMedia item : selected) {
            if (item.getWidth() == 0 && !isVideo(item)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.getRealPath(), options);
                item.setWidth(Math.max(options.outWidth, 0));
                item.setHeight(Math.max(options.outHeight, 0));
            }
        }
        return new ArrayList<>(selected);
    }

    /**
     * Checks exactly the given files (those still on the device), without calling onChange.
     */
    void setSelectedMedia(List<LocalMedia> selection) {
        selected.clear();
        for (LocalMedia item : selection) {
            int index = media.indexOf(item);
            if (index >= 0 && !selected.contains(item)) selected.add(media.get(index));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks a file the list holds, as a tap on it would.
     */
    void check(LocalMedia item) {
        int index = media.indexOf(item);
        if (index >= 0 && !selected.contains(item)) toggle(media.get(index));
    }

    private void toggle(LocalMedia item) {
        if (!selected.remove(item)) {
            if (!canAdd(item)) return;
            if (config.selectionMode == PictureConfig.SINGLE) selected.clear();
            selected.add(item);
        }
        adapter.notifyDataSetChanged();
        onChange.run();
    }

    private boolean canAdd(LocalMedia item) {
        if (selected.contains(item) || config.selectionMode == PictureConfig.SINGLE) return true;
        boolean video = isVideo(item);
        if (!selected.isEmpty() && isVideo(selected.get(0)) != video) return false;
        int max = video && config.maxVideoSelectNum > 0 ? config.maxVideoSelectNum : config.maxSelectNum;
        return max <= 0 || selected.size() < max;
    }

    private boolean isListed(LocalMedia item) {
        boolean video = isVideo(item);
        if (video && config.chooseMode == PictureMimeType.ofImage()) return false;
        if (config.filterMaxFileSize > 0 && item.getSize() > config.filterMaxFileSize * 1024 * 1024) return false;
        if (video && config.videoMaxSecond > 0 && item.getDuration() > config.videoMaxSecond * 1000L) return false;
        return !video || config.videoMinSecond <= 0 || item.getDuration() >= config.videoMinSecond * 1000L;
    }

    private static boolean isVideo(LocalMedia item) {
        return PictureMimeType.getMimeType(item.getMimeType()) == 2;
    }

    private static void collect(File dir, List<File> into) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                collect(child, into);
            } else {
                into.add(child);
            }
        }
    }

    /**
     * The file as a LocalMedia, or null when it is no image or video. A video's length and size
     * are read from the file.
     */
    static LocalMedia fromFile(File file) {
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(name);
        if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))) return null;
        LocalMedia item = new LocalMedia();
        // The id is the hash code of the absolute path, where the library uses the MediaStore row
        // id.
        item.setId(file.getAbsolutePath().hashCode());
        item.setPath(file.getAbsolutePath());
        item.setRealPath(file.getAbsolutePath());
        item.setMimeType(mimeType);
        item.setSize(file.length());
        if (mimeType.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                // Length and pixel size are read from the file with MediaMetadataRetriever rather
                // than taken from MediaStore columns. A missing value or one that is not a number
                // reads as 0, so such a video is listed with length 0:00.
                item.setDuration(parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                item.setWidth((int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                item.setHeight((int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            } catch (RuntimeException e) {
                // unreadable: listed with no length
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return item;
    }

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public LocalMedia getItem(int position) {
            return media.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), dp(4), dp(8), dp(4));
                ImageView thumbnail = new ImageView(getContext());
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(thumbnail, new LinearLayout.LayoutParams(dp(64), dp(64)));
                TextView name = new TextView(getContext());
                name.setPadding(dp(8), 0, dp(8), 0);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                CheckBox check = new CheckBox(getContext());
                check.setClickable(false);
                check.setFocusable(false);
                row.addView(check);
            }
            LocalMedia item = media.get(position);
            ImageView thumbnail = (ImageView) row.getChildAt(0);
            thumbnail.setImageDrawable(null);
            if (PictureSelectionConfig.imageEngine != null) {
                PictureSelectionConfig.imageEngine.loadImage(getContext(), item.getPath(), thumbnail);
            }
            String name = new File(item.getPath()).getName();
            long seconds = item.getDuration() / 1000;
            ((TextView) row.getChildAt(1)).setText(isVideo(item)
                    ? String.format(Locale.ROOT, "%s  %d:%02d", name, seconds / 60, seconds % 60) : name);
            ((CheckBox) row.getChildAt(2)).setChecked(selected.contains(item));
            row.setAlpha(config.isMaxSelectEnabledMask && !canAdd(item) ? 0.4f : 1f);
            return row;
        }
    }
}
