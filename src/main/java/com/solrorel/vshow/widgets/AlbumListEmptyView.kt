package com.solrorel.vshow.widgets

/**
 * Empty view of the album and post lists on the profile page; the same view as the fans and
 * follow lists use.
 */
typealias AlbumListEmptyView = FavListEmptyView
