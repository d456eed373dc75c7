package com.tencent.liteav.demo.beauty.model;

/**
 * Stand-in for the Tencent beauty demo module's item model (demo source, no artifact): one choice
 * in a BeautyPanel tab — a beauty adjustment with its level, a filter, or a motion template.
 */
public class ItemInfo {
    private final int itemType;
    private final String itemName;
    private int itemLevel;
    private final String itemMaterialPath;

    /**
     * @param itemMaterialPath what the item applies: the drawable name of a filter's colour
     *                         lookup picture, the folder of a motion template; empty for none.
     */
    public ItemInfo(int itemType, String itemName, int itemLevel, String itemMaterialPath) {
        this.itemType = itemType;
        this.itemName = itemName;
        this.itemLevel = itemLevel;
        this.itemMaterialPath = itemMaterialPath;
    }

    public int getItemType() {
        return itemType;
    }

    public String getItemName() {
        return itemName;
    }

    public int getItemLevel() {
        return itemLevel;
    }

    public void setItemLevel(int itemLevel) {
        this.itemLevel = itemLevel;
    }

    public String getItemMaterialPath() {
        return itemMaterialPath;
    }
}
