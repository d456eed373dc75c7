/*
 * Builds a settings panel in code from three stacked views: a 0-9 level bar, shown only when a
 * beauty item is chosen; a scrolling row of the current tab's items; and a row of tab labels
 * ending in a close label. render() rebuilds all three from beautyInfo, currentTab and
 * selectedItems after setMotionTmplEnable, setBeautyInfo, setCurrentDefaultIndex and each click,
 * so nothing shows until setBeautyInfo is called. A click or a level change goes to the
 * OnBeautyListener first. Only when no listener is set, or it returns false, does apply() pass the
 * choice to the TXBeautyManager, and that step does nothing until setBeautyManager is called.
 * Beauty items reach the manager's setters by item type 20101-20124, and filter items decode a
 * drawable by name.
 */
package com.tencent.liteav.demo.beauty.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.liteav.demo.beauty.model.BeautyInfo;
import com.tencent.liteav.demo.beauty.model.ItemInfo;
import com.tencent.liteav.demo.beauty.model.TabInfo;
import com.tencent.liteav.demo.beauty.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Tencent beauty demo module's settings panel (demo source, no artifact): a row
 * of tabs (beauty, filter, motion) with a close button, the chosen tab's items, and a 0-9 level
 * bar for beauty items. A choice or level goes to the OnBeautyListener first; when the listener
 * returns false the panel applies it to its TXBeautyManager itself.
 */
public class BeautyPanel extends LinearLayout {
    private static final int TAB_TYPE_BEAUTY = 10001;
    private static final int TAB_TYPE_FILTER = 10002;
    private static final int TAB_TYPE_MOTION = 10003;

    private static final int MAX_LEVEL = 9;
    private static final int SELECTED_COLOR = Color.rgb(0xFF, 0x58, 0x8A);

    private final SeekBar levelBar;
    private final LinearLayout itemRow;
    private final LinearLayout tabRow;

    private TXBeautyManager beautyManager;
    private OnBeautyListener listener;
    private boolean motionTmplEnable;
    private BeautyInfo beautyInfo;
    private int currentTab;
    /** Chosen item position per tab position. */
    private final Map<Integer, Integer> selectedItems = new HashMap<>();

    public BeautyPanel(Context context) {
        this(context, null);
    }

    public BeautyPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ResourceUtils.setContext(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.argb(0xCC, 0, 0, 0));

        levelBar = new SeekBar(context);
        levelBar.setMax(MAX_LEVEL);
        levelBar.setVisibility(GONE);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) onLevelChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(levelBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        HorizontalScrollView itemScroll = new HorizontalScrollView(context);
        itemRow = new LinearLayout(context);
        itemScroll.addView(itemRow);
        addView(itemScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tabRow = new LinearLayout(context);
        addView(tabRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setBeautyManager(TXBeautyManager beautyManager) {
        this.beautyManager = beautyManager;
    }

    /** Whether the motion tab is shown. */
    public void setMotionTmplEnable(boolean enable) {
        motionTmplEnable = enable;
        render();
    }

    public void setOnBeautyListener(OnBeautyListener listener) {
        this.listener = listener;
    }

    public void setBeautyInfo(BeautyInfo beautyInfo) {
        this.beautyInfo = beautyInfo;
        currentTab = 0;
        render();
    }

    /** Marks item itemIndex of tab tabIndex as the chosen one. */
    public void setCurrentDefaultIndex(int tabIndex, int itemIndex) {
        selectedItems.put(tabIndex, itemIndex);
        render();
    }

    /**
     * A new set of the panel's tabs: beauty (the styles 20101-20103 then 20104-20124, levels
     * 0), filter (none, then 20202-20218 with their colour lookup pictures) and motion (none; no
     * motion templates ship with the app).
     */
    public BeautyInfo getDefaultBeautyInfo() {
        String[] beautyNames = {"Smooth", "Natural", "Soft", "Whiten", "Rosy", "Big eyes",
                "Slim face", "V face", "Chin", "Short face", "Slim nose", "Bright eyes", "White teeth",
                "Wrinkles", "Eye bags", "Smile lines", "Forehead", "Eye distance", "Eye angle",
                "Mouth", "Nose wing", "Nose position", "Lips", "Face shape"};
        List<ItemInfo> beautyItems = new ArrayList<>();
        for (int i = 0; i < beautyNames.length; i++) {
            beautyItems.add(new ItemInfo(20101 + i, beautyNames[i], 0, ""));
        }

        String[][] filters = {{"Standard", "biaozhun"}, {"Cherry", "yinghong"},
                {"Cloud", "yunshang"}, {"Pure", "chunzhen"}, {"Orchid", "bailan"},
                {"Vitality", "yuanqi"}, {"Super", "chaotuo"}, {"Fragrance", "xiangfen"},
                {"White", "white"}, {"Romantic", "langman"}, {"Fresh", "qingxin"},
                {"Beautiful", "weimei"}, {"Pink", "fennen"}, {"Nostalgic", "huaijiu"},
                {"Blue", "landiao"}, {"Cool", "qingliang"}, {"Japanese", "rixi"}};
        List<ItemInfo> filterItems = new ArrayList<>();
        filterItems.add(new ItemInfo(20201, "None", 0, ""));
        for (int i = 0; i < filters.length; i++) {
            filterItems.add(new ItemInfo(20202 + i, filters[i][0], 0, "beauty_filter_" + filters[i][1]));
        }

        List<ItemInfo> motionItems = new ArrayList<>();
        motionItems.add(new ItemInfo(20301, "None", 0, ""));

        List<TabInfo> tabs = new ArrayList<>();
        tabs.add(new TabInfo(TAB_TYPE_BEAUTY, "Beauty", beautyItems));
        tabs.add(new TabInfo(TAB_TYPE_FILTER, "Filter", filterItems));
        tabs.add(new TabInfo(TAB_TYPE_MOTION, "Motion", motionItems));
        return new BeautyInfo(tabs);
    }

    private void render() {
        tabRow.removeAllViews();
        itemRow.removeAllViews();
        levelBar.setVisibility(GONE);
        if (beautyInfo == null) return;
        List<TabInfo> tabs = beautyInfo.getBeautyTabList();
        for (int i = 0; i < tabs.size(); i++) {
            final int tabPosition = i;
            TabInfo tab = tabs.get(i);
            if (tab.getTabType() == TAB_TYPE_MOTION && !motionTmplEnable) continue;
            tabRow.addView(label(tab.getTabName(), i == currentTab, v -> {
                currentTab = tabPosition;
                render();
                if (listener != null) listener.onTabChange(tab, tabPosition);
            }));
        }
        tabRow.addView(label("\u2715", false, v -> {
            if (listener == null || !listener.onClose()) setVisibility(GONE);
        }));

        if (currentTab >= tabs.size()) return;
        TabInfo tab = tabs.get(currentTab);
        List<ItemInfo> items = tab.getTabItemList();
        Integer selected = selectedItems.get(currentTab);
        for (int i = 0; i < items.size(); i++) {
            final int itemPosition = i;
            ItemInfo item = items.get(i);
            itemRow.addView(label(item.getItemName(), selected != null && selected == i, v -> {
                selectedItems.put(currentTab, itemPosition);
                render();
                if (listener == null || !listener.onClick(tab, currentTab, item, itemPosition)) {
                    apply(tab, item, item.getItemLevel());
                }
            }));
        }
        if (tab.getTabType() == TAB_TYPE_BEAUTY && selected != null && selected < items.size()) {
            levelBar.setProgress(items.get(selected).getItemLevel());
            levelBar.setVisibility(VISIBLE);
        }
    }

    private void onLevelChanged(int level) {
        TabInfo tab = beautyInfo.getBeautyTabList().get(currentTab);
        int itemPosition = selectedItems.get(currentTab);
        ItemInfo item = tab.getTabItemList().get(itemPosition);
        item.setItemLevel(level);
        if (listener == null || !listener.onLevelChanged(tab, currentTab, item, itemPosition, level)) {
            apply(tab, item, level);
        }
    }

    private TextView label(String text, boolean selected, View.OnClickListener onClick) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(selected ? SELECTED_COLOR : Color.WHITE);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(onClick);
        return view;
    }

    private void apply(TabInfo tab, ItemInfo item, int level) {
        if (beautyManager == null) return;
        switch (tab.getTabType()) {
            case TAB_TYPE_BEAUTY:
                applyBeauty(item.getItemType(), level);
                break;
            case TAB_TYPE_FILTER:
                beautyManager.setFilter(decodeFilter(item.getItemMaterialPath()));
                break;
            case TAB_TYPE_MOTION:
                beautyManager.setMotionTmpl(item.getItemMaterialPath());
                break;
        }
    }

    private void applyBeauty(int itemType, int level) {
        TXBeautyManager m = beautyManager;
        switch (itemType) {
            case 20101:
            case 20102:
            case 20103:
                m.setBeautyStyle(itemType - 20101);
                m.setBeautyLevel(level);
                break;
            case 20104: m.setWhitenessLevel(level); break;
            case 20105: m.setRuddyLevel(level); break;
            case 20106: m.setEyeScaleLevel(level); break;
            case 20107: m.setFaceSlimLevel(level); break;
            case 20108: m.setFaceVLevel(level); break;
            case 20109: m.setChinLevel(level); break;
            case 20110: m.setFaceShortLevel(level); break;
            case 20111: m.setNoseSlimLevel(level); break;
            case 20112: m.setEyeLightenLevel(level); break;
            case 20113: m.setToothWhitenLevel(level); break;
            case 20114: m.setWrinkleRemoveLevel(level); break;
            case 20115: m.setPounchRemoveLevel(level); break;
            case 20116: m.setSmileLinesRemoveLevel(level); break;
            case 20117: m.setForeheadLevel(level); break;
            case 20118: m.setEyeDistanceLevel(level); break;
            case 20119: m.setEyeAngleLevel(level); break;
            case 20120: m.setMouthShapeLevel(level); break;
            case 20121: m.setNoseWingLevel(level); break;
            case 20122: m.setNosePositionLevel(level); break;
            case 20123: m.setLipsThicknessLevel(level); break;
            case 20124: m.setFaceBeautyLevel(level); break;
        }
    }

    /** The filter's colour lookup picture from the app's drawables; null for none. */
    private Bitmap decodeFilter(String drawableName) {
        if (drawableName == null || drawableName.isEmpty()) return null;
        int id = ResourceUtils.getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());
        return id == 0 ? null : BitmapFactory.decodeResource(ResourceUtils.getResources(), id);
    }

    /**
     * What the panel reports. Returning true from onClose, onClick or onLevelChanged means the
     * listener handled it; false lets the panel hide itself (onClose) or apply the choice.
     */
    public interface OnBeautyListener {
        void onTabChange(TabInfo tabInfo, int position);

        boolean onClose();

        boolean onClick(TabInfo tabInfo, int tabPosition, ItemInfo itemInfo, int itemPosition);

        boolean onLevelChanged(TabInfo tabInfo, int tabPosition, ItemInfo itemInfo, int itemPosition, int beautyLevel);
    }
}
