package com.solrorel.vshow.widgets.recyclerview2

/**
 * Load state of a [RecyclerView2]: idle, refreshing from the first page, loading the next page,
 * no more pages, or the last load failed.
 */
enum class LoadStatus {
    STATUS_NORMAL,
    STATUS_REFRESHING,
    STATUS_LOADING_MORE,
    STATUS_NO_MORE_DATA,
    STATUS_LOAD_FAILED
}
