/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the picker screen.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picker of the current PictureSelectionConfig: a bar with the camera button (isCamera), the
 * count picked over the maximum and the done button (android.R.id.button1), above the list of
 * files (android.R.id.list). Done gives the pick back (cropped first where the settings ask) as
 * an OK result or to the pick's listener. Back cancels; when the selection differs from the one
 * the picker opened with, the cancelled result still carries it, flagged
 * PictureConfig.EXTRA_CHANGE_SELECTED_DATA. In camera mode the camera app opens at once and the
 * photo taken is the pick. Photos are taken into the Pictures folder through the app's
 * FileProvider (authority: package name + ".fileprovider").
 */
public class PictureSelectorActivity extends Activity {
    private static final int REQUEST_CAMERA = 1;
    private static final String STATE_PHOTO = "photo";

    private PictureSelectionConfig config;
    private MediaListView list;
    private TextView count;
    private Button done;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        config = PictureSelectionConfig.getInstance();
        if (config.themeStyleId != 0) setTheme(config.themeStyleId);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(STATE_PHOTO) != null) {
            photo = new File(savedInstanceState.getString(STATE_PHOTO));
        }
        if (config.isOpenCamera) {
            if (savedInstanceState == null && !takePhoto()) cancel();
            return;
        }
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        if (config.isCamera) {
            ImageButton camera = new ImageButton(this);
            camera.setImageResource(android.R.drawable.ic_menu_camera);
            camera.setOnClickListener(v -> takePhoto());
            bar.addView(camera);
        }
        count = new TextView(this);
        count.setPadding(24, 0, 24, 0);
        bar.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        // There is no preview screen. A tap on a row checks or unchecks it directly, and done
        // hands back the checked files, where the library can open a preview on a tap.
        done.setOnClickListener(v -> deliver(list.getSelectedMedia()));
        bar.addView(done);
        list = new MediaListView(this, config, this::updateBar);
        list.setId(android.R.id.list);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        updateBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photo != null) outState.putString(STATE_PHOTO, photo.getAbsolutePath());
    }

    private void updateBar() {
        int picked = list.getSelectedMedia().size();
        int max = config.selectionMode == PictureConfig.SINGLE ? 1 : config.maxSelectNum;
        count.setText(max > 0 ? picked + "/" + max : String.valueOf(picked));
        done.setEnabled(picked > 0);
    }

    /**
     * Opens the camera app for a new photo in the Pictures folder; false when there is none.
     */
    private boolean takePhoto() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            // The authority is the app's own, so the app must declare a FileProvider under it;
            // unlike the library, the picker brings no provider of its own. Without one,
            // getUriForFile throws IllegalArgumentException and takePhoto returns false.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAMERA);
            return true;
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            photo = null;
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) return;
        LocalMedia taken = resultCode == RESULT_OK && photo != null && photo.length() > 0 ? MediaListView.fromFile(photo) : null;
        if (config.isOpenCamera) {
            if (taken != null) {
                deliver(new ArrayList<>(Collections.singletonList(taken)));
            } else {
                cancel();
            }
        } else if (taken != null) {
            list.reload();
            list.check(taken);
        }
    }

    @Override
    public void onBackPressed() {
        if (list != null && !list.getSelectedMedia().equals(config.selectionMedias)) {
            setResult(RESULT_CANCELED, new Intent()
                    .putExtra(PictureConfig.EXTRA_CHANGE_SELECTED_DATA, true)
                    .putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, list.getSelectedMedia()));
        }
        cancel();
    }

    private void cancel() {
        OnResultCallbackListener<LocalMedia> listener = config.resultListener;
        config.resultListener = null;
        if (listener != null) listener.onCancel();
        finish();
    }

    private void deliver(ArrayList<LocalMedia> picked) {
        if (picked.isEmpty()) return;
        // Cropping needs no user input: it makes a centred cut to the aspect ratio, scaled down to
        // fit the crop size. Unlike the library's crop screen, the user cannot move, zoom or
        // rotate the frame.
        if (config.enableCrop && picked.size() == 1 && PictureMimeType.getMimeType(picked.get(0).getMimeType()) == PictureMimeType.ofImage()) {
            crop(picked.get(0));
        }
        OnResultCallbackListener<LocalMedia> listener = config.resultListener;
        config.resultListener = null;
        if (listener != null) {
            listener.onResult(picked);
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(PictureConfig.EXTRA_RESULT_SELECTION, picked));
        }
        finish();
    }

    /**
     * Cuts the middle of the upright image to the aspect ratio, scales it down to fit the crop
     * size and keeps it as the media's cutPath; an unreadable image stays uncut.
     */
    private void crop(LocalMedia media) {
        Bitmap source = BitmapFactory.decodeFile(media.getRealPath());
        if (source == null) return;
        try {
            int degrees = new ExifInterface(media.getRealPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = degrees == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : degrees == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : degrees == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            }
        } catch (IOException ignored) {
            // no orientation: as decoded
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int x = config.aspectRatioX;
        int y = config.aspectRatioY;
        if (x > 0 && y > 0) {
            if ((long) width * y > (long) height * x) {
                width = Math.max(1, (int) ((long) height * x / y));
            } else {
                height = Math.max(1, (int) ((long) width * y / x));
            }
        }
        Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        if (config.cropWidth > 0 && config.cropHeight > 0) {
            float scale = Math.min(config.cropWidth / (float) width, config.cropHeight / (float) height);
            if (scale < 1f) {
                cut = Bitmap.createScaledBitmap(cut, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            }
        }
        File out = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            cut.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            media.setCutPath(out.getAbsolutePath());
            media.setWidth(cut.getWidth());
            media.setHeight(cut.getHeight());
        } catch (IOException ignored) {
            // kept uncut
        }
    }
}
