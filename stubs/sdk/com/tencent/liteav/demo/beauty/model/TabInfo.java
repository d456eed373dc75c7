package com.tencent.liteav.demo.beauty.model;

import java.util.List;

/**
 * Stand-in for the Tencent beauty demo module's tab model (demo source, no artifact): one tab of
 * a BeautyPanel — its type (10001 beauty, 10002 filter, 10003 motion), name and items.
 */
public class TabInfo {
    private final int tabType;
    private final String tabName;
    private final List<ItemInfo> tabItemList;

    public TabInfo(int tabType, String tabName, List<ItemInfo> tabItemList) {
        this.tabType = tabType;
        this.tabName = tabName;
        this.tabItemList = tabItemList;
    }

    public int getTabType() {
        return tabType;
    }

    public String getTabName() {
        return tabName;
    }

    public List<ItemInfo> getTabItemList() {
        return tabItemList;
    }
}
