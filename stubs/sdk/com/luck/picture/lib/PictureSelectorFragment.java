/*
 * Stand-in for PictureSelector (com.luck.picture.lib), whose only served v2 lacks members this
 * app calls: the picker as part of a page.
 */
package com.luck.picture.lib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * The file list of the current PictureSelectionConfig inside a page. With
 * PictureSelectionConfig.shouldCallbackImmediately set, every check or uncheck hands the whole
 * selection to PictureSelectionConfig.listener.
 */
public class PictureSelectorFragment extends Fragment {
    private MediaListView list;
    private List<LocalMedia> selection = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new MediaListView(requireContext(), PictureSelectionConfig.getInstance(), this::onSelectionChanged);
        list.setId(android.R.id.list);
        list.setSelectedMedia(selection);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        list = null;
    }

    /**
     * Checks exactly the given media, without reporting them back.
     */
    public void updateSelectData(List<LocalMedia> selection) {
        this.selection = new ArrayList<>(selection);
        if (list != null) list.setSelectedMedia(this.selection);
    }

    private void onSelectionChanged() {
        selection = list.getSelectedMedia();
        if (PictureSelectionConfig.shouldCallbackImmediately && PictureSelectionConfig.listener != null) {
            PictureSelectionConfig.listener.onResult(new ArrayList<>(selection));
        }
    }
}
