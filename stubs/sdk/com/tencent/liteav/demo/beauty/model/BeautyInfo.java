package com.tencent.liteav.demo.beauty.model;

import java.util.List;

/**
 * Stand-in for the Tencent beauty demo module's panel model (demo source, no artifact): the tabs
 * a BeautyPanel shows.
 */
public class BeautyInfo {
    private final List<TabInfo> beautyTabList;

    public BeautyInfo(List<TabInfo> beautyTabList) {
        this.beautyTabList = beautyTabList;
    }

    public List<TabInfo> getBeautyTabList() {
        return beautyTabList;
    }
}
