/*
 * Wraps whatever adapter the caller sets in WrapperAdapter, which passes the item positions
 * through unchanged and adds one extra row after them: a footer when there are items, or the empty
 * view when there are none. A scroll listener runs checkLoadMore, while onTouchEvent follows a
 * downward drag at the top of the list and draw paints the pull or refresh indicator over the
 * list. Every path that changes the status goes through setLoadStatus. The footer, the empty view,
 * the touch handling and the load-more check all read the same loadStatus field, so one call there
 * updates every view that depends on it.
 */
package com.solrorel.vshow.widgets.recyclerview2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solrorel.vshow.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * A RecyclerView with pull-to-refresh, load-more and an empty view.
 * <p>
 * The adapter given to {@link #setAdapter} keeps its own positions: a footer row (load-more state)
 * follows its items, and while it has no items a single empty view ({@link IActionView}) is shown
 * instead. Pulling down at the top, scrolling to the last rows (once the owner has shown a page)
 * and tapping a failed footer set a new {@link LoadStatus} and report it to the listener;
 * {@link #setLoadStatus(LoadStatus)} called by the owner only updates the views.
 */
public class RecyclerView2 extends RecyclerView {
    /**
     * These values must not clash with the inner adapter's own view types. onCreateViewHolder
     * checks for these first, so an inner type equal to one of them would be built as a footer or
     * empty row.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;
    private static final int TYPE_EMPTY_BASE = Integer.MIN_VALUE + 2;
    private static final int INDICATOR_COLOR = 0xFF7563E9;

    private LoadStatus loadStatus = LoadStatus.STATUS_NORMAL;
    /** Whether the owner has shown a page yet (set a status other than refreshing or loading more). */
    private boolean pageShown = false;
    private Function1<LoadStatus, Unit> onLoadStatusChangedListener;
    private Function0<Unit> fastScrollToTopCompleteListener;
    private boolean enablePullToRefresh = true;
    private boolean enableLoadMore = true;
    private int preloadOffset = 0;
    private String emptyText;
    private IActionView emptyView;
    /**
     * This starts at TYPE_EMPTY_BASE and rises by one on each setEmptyView call.
     */
    private int emptyViewType = TYPE_EMPTY_BASE;
    /**
     * Holds the padding in left, top, right, bottom order, and FooterView.update applies it to
     * each footer.
     */
    private final int[] footerPadding = new int[4];
    private WrapperAdapter wrapperAdapter;

    private final int touchSlop;
    private final int refreshThreshold;
    private final int indicatorSize;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indicatorBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF indicatorRect = new RectF();
    /**
     * A value of -1 means no start point has been recorded for the current gesture.
     */
    private float pullStartY = -1;
    /**
     * This is half the finger travel since the pull began, in pixels, and both draw and the
     * release check read it.
     */
    private float pullDistance = 0;
    private boolean pulling = false;
    private boolean showRefreshIndicator = false;
    private float indicatorRotation = 0;

    public RecyclerView2(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerView2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The pulled distance must reach this value, in pixels, for a release to refresh the list.
        // With a density of 3 that is 192 px, which takes about 384 px of finger travel.
        refreshThreshold = dp(64);
        indicatorSize = dp(36);
        indicatorPaint.setStyle(Paint.Style.STROKE);
        indicatorPaint.setStrokeWidth(dp(3));
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setColor(INDICATOR_COLOR);
        indicatorBgPaint.setColor(0xFFFFFFFF);
        indicatorBgPaint.setShadowLayer(dp(2), 0, dp(1), 0x33000000);
        emptyText = context.getString(R.string.no_more_data);
        emptyView = new DefaultEmptyView(context);
        emptyView.onBindToRecyclerView(this, emptyLayoutParams());
        // Every scroll, including one caused by layout, runs the load-more check.
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                checkLoadMore();
            }
        });
    }

    private int dp(float value) {
        // The pixel value is cut down to a whole number, not rounded. At a density of 2.75, dp(3)
        // gives 8.25, which becomes 8.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static ViewGroup.LayoutParams emptyLayoutParams() {
        // The empty row is given MATCH_PARENT in both directions, so it fills the list.
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // ---- adapter ----

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        if (wrapperAdapter != null) {
            // The old inner adapter no longer sends change events to a wrapper that is being
            // dropped.
            wrapperAdapter.release();
        }
        // A null adapter leaves wrapperAdapter null, and every method that uses the wrapper checks
        // for that.
        wrapperAdapter = adapter == null ? null : new WrapperAdapter(adapter);
        super.setAdapter(wrapperAdapter);
    }

    /**
     * The view shown while the adapter has no items. It is told the current status at once.
     */
    public void setEmptyView(IActionView view) {
        emptyView = view;
        // A new view type, so a holder made for the previous empty view is not reused.
        emptyViewType++;
        // The view must not be null, because these calls on it would throw.
        view.onBindToRecyclerView(this, emptyLayoutParams());
        view.onRecyclerViewLoadStatusChanged(loadStatus);
        // A full reset is only needed while the empty row is on screen. When the list has items,
        // the new view type takes effect once the list next becomes empty.
        if (wrapperAdapter != null && wrapperAdapter.innerCount() == 0) {
            wrapperAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Text of the built-in empty view once the list ends empty. An empty string shows no text.
     */
    public void setEmptyText(String text) {
        emptyText = text == null ? "" : text;
        // A custom empty view does not get the text; only the built-in view reads emptyText.
        if (emptyView instanceof DefaultEmptyView) {
            ((DefaultEmptyView) emptyView).update();
        }
    }

    public String getEmptyText() {
        return emptyText;
    }

    public void setFooterViewPadding(int left, int top, int right, int bottom) {
        footerPadding[0] = left;
        footerPadding[1] = top;
        footerPadding[2] = right;
        footerPadding[3] = bottom;
        // Only footers attached at this moment are updated here, and a footer bound later picks up
        // the padding in its own update.
        updateFooters();
    }

    /**
     * Load-more starts when the last visible row is within this many rows of the end.
     */
    public void setPreloadOffset(int offset) {
        // A negative value counts as 0. With 20 items and an offset of 3, loading starts once
        // position 16 or later is visible.
        preloadOffset = Math.max(0, offset);
    }

    // ---- status ----

    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(LoadStatus status) {
        setLoadStatus(status, false);
    }

    /**
     * Shows the status in the empty view and footer; with notifyListener the status is also sent
     * to the load-status listener, which then loads the data.
     */
    public void setLoadStatus(LoadStatus status, boolean notifyListener) {
        loadStatus = status;
        // Because of the |=, this flag never goes back to false. A status of NORMAL, NO_MORE_DATA
        // or LOAD_FAILED sets it.
        pageShown |= status != LoadStatus.STATUS_REFRESHING && status != LoadStatus.STATUS_LOADING_MORE;
        showRefreshIndicator = status == LoadStatus.STATUS_REFRESHING;
        // The empty view is told about the status even while the list has items.
        emptyView.onRecyclerViewLoadStatusChanged(status);
        updateFooters();
        // Redraws the list so that draw can start or stop the refresh indicator.
        invalidate();
        // Touch and tap paths inside this class pass true here, so the owner is asked to load. A
        // plain call from the owner passes false.
        if (notifyListener && onLoadStatusChangedListener != null) {
            onLoadStatusChangedListener.invoke(status);
        }
    }

    public Function1<LoadStatus, Unit> getOnLoadStatusChangedListener() {
        return onLoadStatusChangedListener;
    }

    public void setOnLoadStatusChangedListener(Function1<LoadStatus, Unit> listener) {
        onLoadStatusChangedListener = listener;
    }

    public void setFastScrollToTopCompleteListener(Function0<Unit> listener) {
        fastScrollToTopCompleteListener = listener;
    }

    /**
     * Jumps to the first row and then calls the fast-scroll-to-top listener.
     */
    public void fastScrollToTop() {
        // Stops any fling first, so that it cannot move the list away from the top after the jump.
        stopScroll();
        scrollToPosition(0);
        // The listener is posted, so it runs on a later turn of the main loop and not inside this
        // call.
        post(() -> {
            if (fastScrollToTopCompleteListener != null) {
                fastScrollToTopCompleteListener.invoke();
            }
        });
    }

    public boolean isEnablePullToRefresh() {
        return enablePullToRefresh;
    }

    public boolean getEnablePullToRefresh() {
        return enablePullToRefresh;
    }

    public void setEnablePullToRefresh(boolean enable) {
        enablePullToRefresh = enable;
        // Turning the feature off in the middle of a pull clears the indicator at once.
        if (!enable && pulling) {
            pulling = false;
            pullDistance = 0;
            invalidate();
        }
    }

    public void setEnableLoadMore(boolean enable) {
        enableLoadMore = enable;
        updateFooters();
    }

    private void checkLoadMore() {
        // No load-more is started before the owner has shown a page, while a load is running, or
        // while the list has no adapter.
        if (!enableLoadMore || !pageShown || loadStatus != LoadStatus.STATUS_NORMAL || wrapperAdapter == null) {
            return;
        }
        int count = wrapperAdapter.innerCount();
        // An empty list shows the empty row instead of a footer, so there is nothing to load more
        // of.
        if (count == 0) {
            return;
        }
        int last = -1;
        // Finds the highest adapter position among the attached rows. The footer sits at position
        // count, so a visible footer always passes the check below.
        for (int i = 0; i < getChildCount(); i++) {
            last = Math.max(last, getChildAdapterPosition(getChildAt(i)));
        }
        // For example, with count 20 and an offset of 0 this needs last to be 19 or more. Last is
        // 20 when the footer is visible.
        if (last >= count - 1 - preloadOffset) {
            // Posted, so the listener never runs inside a layout pass.
            post(() -> {
                // The flags are checked again because many scroll events can post this runnable.
                // Only the first one finds NORMAL, and it switches the status to LOADING_MORE.
                if (enableLoadMore && loadStatus == LoadStatus.STATUS_NORMAL) {
                    setLoadStatus(LoadStatus.STATUS_LOADING_MORE, true);
                }
            });
        }
    }

    private void updateFooters() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof FooterView) {
                ((FooterView) child).update();
            }
        }
    }

    // ---- pull to refresh ----

    private boolean canPullToRefresh() {
        LayoutManager lm = getLayoutManager();
        // There is no pull on a list that cannot scroll vertically, or while a refresh or
        // load-more is already running.
        return enablePullToRefresh && lm != null && lm.canScrollVertically()
                && loadStatus != LoadStatus.STATUS_REFRESHING && loadStatus != LoadStatus.STATUS_LOADING_MORE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canPullToRefresh()) {
            // Clears any half-started pull, so a pull that becomes allowed again starts fresh.
            pulling = false;
            pullStartY = -1;
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullStartY = e.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Handles a gesture whose DOWN arrived while pulling was not allowed, by taking
                // the first MOVE as the start point.
                if (pullStartY < 0) {
                    pullStartY = e.getY();
                }
                float dy = e.getY() - pullStartY;
                // A pull starts only when the finger moves down by more than the touch slop while
                // the list cannot scroll further up. The start point is then reset so the pulled
                // distance counts from this point.
                if (!pulling && dy > touchSlop && !canScrollVertically(-1)) {
                    pulling = true;
                    pullStartY = e.getY();
                    dy = 0;
                }
                if (pulling) {
                    // Moving the finger back above the start point ends the pull, and the event
                    // goes to the normal scroll handling.
                    if (dy < 0) {
                        pulling = false;
                        pullDistance = 0;
                        invalidate();
                        break;
                    }
                    // Half the finger travel, so the indicator lags behind the finger.
                    pullDistance = dy / 2;
                    invalidate();
                    // The event is kept from RecyclerView, so the list itself does not scroll
                    // during a pull.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                pullStartY = -1;
                if (pulling) {
                    // Only a release that goes far enough refreshes the list, and a CANCEL never
                    // does. With a threshold of 192 px, a release at a pullDistance of 191 just
                    // resets the indicator.
                    boolean refresh = e.getActionMasked() == MotionEvent.ACTION_UP && pullDistance >= refreshThreshold;
                    pulling = false;
                    pullDistance = 0;
                    invalidate();
                    if (refresh) {
                        setLoadStatus(LoadStatus.STATUS_REFRESHING, true);
                    }
                    // RecyclerView gets a CANCEL in place of this release, so its own gesture ends
                    // as cancelled. The pull's final movement is therefore not treated as a fling.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            }
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        // The spinning indicator is only drawn over items. With no items, the empty row shows the
        // status instead.
        boolean refreshing = showRefreshIndicator && wrapperAdapter != null && wrapperAdapter.innerCount() > 0;
        if (!pulling && !refreshing) {
            return;
        }
        // For example, a pullDistance of 96 with a threshold of 192 gives a progress of 0.5, so
        // the arc below covers 150 degrees.
        float progress = refreshing ? 1f : Math.min(1f, pullDistance / refreshThreshold);
        // While the user is pulling, the circle starts one indicator size above the top edge and
        // moves down with the pull, stopping at 1.5 times the threshold. With a threshold of 192,
        // a size of 108 and a pull of 300, this gives min(300, 288) - 108 = 180.
        float top = refreshing ? dp(16) : Math.min(pullDistance, refreshThreshold * 1.5f) - indicatorSize;
        float cx = getWidth() / 2f;
        float cy = top + indicatorSize / 2f;
        c.drawCircle(cx, cy, indicatorSize / 2f, indicatorBgPaint);
        float r = indicatorSize / 2f - dp(8);
        indicatorRect.set(cx - r, cy - r, cx + r, cy + r);
        if (refreshing) {
            // Each frame turns the arc by 8 degrees. postInvalidateOnAnimation keeps frames coming
            // until the status leaves REFRESHING.
            indicatorRotation = (indicatorRotation + 8) % 360;
            c.drawArc(indicatorRect, indicatorRotation, 270, false, indicatorPaint);
            postInvalidateOnAnimation();
        } else {
            // The arc starts at the top of the circle and grows clockwise, up to 300 degrees at
            // full progress.
            c.drawArc(indicatorRect, -90, 300 * progress, false, indicatorPaint);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Footer and empty rows take the whole width of a grid, whenever its span lookup was set.
        LayoutManager lm = getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) lm;
            // The instanceof check keeps the wrapping to one layer across repeated measures. A
            // lookup the app sets later is wrapped again on the next measure.
            if (!(glm.getSpanSizeLookup() instanceof FullSpanLookup)) {
                glm.setSpanSizeLookup(new FullSpanLookup(glm, glm.getSpanSizeLookup()));
            }
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    private final class FullSpanLookup extends GridLayoutManager.SpanSizeLookup {
        private final GridLayoutManager layoutManager;
        private final GridLayoutManager.SpanSizeLookup base;

        FullSpanLookup(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup base) {
            this.layoutManager = layoutManager;
            this.base = base;
        }

        @Override
        public int getSpanSize(int position) {
            // Item positions are the same in the wrapper and the inner adapter, so the base lookup
            // receives the positions it expects.
            if (wrapperAdapter != null && wrapperAdapter.isExtraRow(position)) {
                return layoutManager.getSpanCount();
            }
            return base.getSpanSize(position);
        }
    }

    // ---- wrapper adapter ----

    @SuppressWarnings({"rawtypes", "unchecked"})
    private final class WrapperAdapter extends Adapter<ViewHolder> {
        // Positions 0 to count - 1 are the inner items and position count is the footer. When
        // count is 0, position 0 is the only row, and it is the empty row.
        private final Adapter inner;
        // The inner adapter's change events are passed on with the same positions, because no
        // extra row comes before the items.
        private final AdapterDataObserver observer = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Leaving the empty state swaps the empty row for items and a footer.
                if (innerCount() == itemCount) {
                    // For example, an inner adapter that goes from 0 to 3 items with a single
                    // insert of 3 has innerCount() equal to itemCount, which causes a full reset.
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeInserted(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // When the last items are removed, the items and the footer give way to the empty
                // row, so this change also needs a full reset.
                if (innerCount() == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Each item in the range is reported as its own move, from fromPosition + i to
                // toPosition + i.
                for (int i = 0; i < itemCount; i++) {
                    notifyItemMoved(fromPosition + i, toPosition + i);
                }
            }
        };

        WrapperAdapter(Adapter inner) {
            this.inner = inner;
            // This runs before super.setAdapter registers the RecyclerView as an observer, and a
            // RecyclerView adapter rejects a change to stable ids once it has observers.
            setHasStableIds(inner.hasStableIds());
            inner.registerAdapterDataObserver(observer);
        }

        void release() {
            inner.unregisterAdapterDataObserver(observer);
        }

        int innerCount() {
            return inner.getItemCount();
        }

        boolean isExtraRow(int position) {
            int count = innerCount();
            // With no items, the only position that exists, position 0, is the empty row.
            return count == 0 || position >= count;
        }

        @Override
        public int getItemCount() {
            int count = innerCount();
            // For example, 0 items give 1 row (the empty row) and 5 items give 6 rows (5 items and
            // the footer). The footer row is always there alongside items, even when its content
            // is hidden.
            return count == 0 ? 1 : count + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int count = innerCount();
            if (count == 0) {
                return emptyViewType;
            }
            return position >= count ? TYPE_FOOTER : inner.getItemViewType(position);
        }

        @Override
        public long getItemId(int position) {
            int count = innerCount();
            if (count == 0) {
                // The two extra rows get fixed ids of their own next to the inner items' ids.
                return Long.MIN_VALUE + 1;
            }
            return position >= count ? Long.MIN_VALUE + 2 : inner.getItemId(position);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                return new ExtraHolder(new FooterView(parent.getContext()));
            }
            if (viewType == emptyViewType) {
                // The empty row wraps the view that emptyView.getView() returns, and for the
                // built-in view that is the same object each time.
                return new ExtraHolder(emptyView.getView());
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            onBindViewHolder(holder, position, java.util.Collections.emptyList());
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull List<Object> payloads) {
            // Extra rows are never passed to the inner adapter. A footer is refreshed to the
            // current status each time it is bound.
            if (holder instanceof ExtraHolder) {
                if (holder.itemView instanceof FooterView) {
                    ((FooterView) holder.itemView).update();
                }
                return;
            }
            inner.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            if (holder instanceof ExtraHolder) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // In a staggered grid, the layout params mark the extra rows as full-span.
                if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
                    ((StaggeredGridLayoutManager.LayoutParams) lp).setFullSpan(true);
                }
                return;
            }
            inner.onViewAttachedToWindow(holder);
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
            if (!(holder instanceof ExtraHolder)) {
                inner.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            if (!(holder instanceof ExtraHolder)) {
                inner.onViewRecycled(holder);
            }
        }

        @Override
        public boolean onFailedToRecycleView(@NonNull ViewHolder holder) {
            // Returning true for extra rows lets RecyclerView recycle them anyway.
            return holder instanceof ExtraHolder || inner.onFailedToRecycleView(holder);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            inner.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
            inner.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /**
     * This holder type marks the footer and empty rows, and the wrapper uses it to keep every
     * callback for them away from the inner adapter.
     */
    private static final class ExtraHolder extends ViewHolder {
        ExtraHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // ---- built-in rows ----

    /**
     * Footer row: a spinner while loading more, the end or failure text otherwise. A tap on a
     * failed footer loads the next page again.
     */
    private final class FooterView extends LinearLayout {
        private final ProgressBar progressBar;
        private final TextView textView;

        FooterView(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            // The footer is as wide as the list and as tall as its content plus the padding.
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            progressBar = new ProgressBar(context);
            addView(progressBar, new LayoutParams(dp(20), dp(20)));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setTextColor(0xFF999999);
            LayoutParams textParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
            textParams.leftMargin = dp(8);
            textView.setGravity(Gravity.CENTER);
            addView(textView, textParams);
            setOnClickListener(v -> {
                if (loadStatus == LoadStatus.STATUS_LOAD_FAILED && enableLoadMore) {
                    setLoadStatus(LoadStatus.STATUS_LOADING_MORE, true);
                }
            });
        }

        void update() {
            setPadding(footerPadding[0], footerPadding[1], footerPadding[2], footerPadding[3]);
            // For example, in NORMAL or REFRESHING both children are hidden, so the footer shows
            // only its padding.
            boolean show = enableLoadMore && loadStatus != LoadStatus.STATUS_NORMAL
                    && loadStatus != LoadStatus.STATUS_REFRESHING;
            progressBar.setVisibility(show && loadStatus == LoadStatus.STATUS_LOADING_MORE ? VISIBLE : GONE);
            textView.setVisibility(show ? VISIBLE : GONE);
            // The text is set even while it is hidden. NORMAL and REFRESHING keep whatever text
            // was set last.
            if (loadStatus == LoadStatus.STATUS_LOADING_MORE) {
                textView.setText(R.string.loading_list);
            } else if (loadStatus == LoadStatus.STATUS_NO_MORE_DATA) {
                textView.setText(R.string.no_more_data);
            } else if (loadStatus == LoadStatus.STATUS_LOAD_FAILED) {
                textView.setText(R.string.load_failure);
            }
        }
    }

    /**
     * Empty view used until {@link #setEmptyView} gives another: a spinner while refreshing, the
     * empty text when the list ended empty, the failure text after a failed load. A tap on either
     * text refreshes again.
     */
    private final class DefaultEmptyView extends FrameLayout implements IActionView {
        private final ProgressBar progressBar;
        private final TextView textView;

        DefaultEmptyView(Context context) {
            super(context);
            progressBar = new ProgressBar(context);
            addView(progressBar, new LayoutParams(dp(32), dp(32), Gravity.CENTER));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setTextColor(0xFF999999);
            textView.setGravity(Gravity.CENTER);
            int padding = dp(24);
            textView.setPadding(padding, padding, padding, padding);
            addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            textView.setOnClickListener(v -> {
                if (loadStatus == LoadStatus.STATUS_NO_MORE_DATA || loadStatus == LoadStatus.STATUS_LOAD_FAILED) {
                    setLoadStatus(LoadStatus.STATUS_REFRESHING, true);
                }
            });
            update();
        }

        void update() {
            progressBar.setVisibility(loadStatus == LoadStatus.STATUS_REFRESHING ? VISIBLE : GONE);
            if (loadStatus == LoadStatus.STATUS_NO_MORE_DATA) {
                textView.setText(emptyText);
            } else if (loadStatus == LoadStatus.STATUS_LOAD_FAILED) {
                textView.setText(R.string.load_failure);
            } else {
                // NORMAL and LOADING_MORE show an empty text, so the empty row has no message
                // while a page is loading.
                textView.setText("");
            }
        }

        @Override
        public void onBindToRecyclerView(@NonNull RecyclerView2 recyclerView, @NonNull ViewGroup.LayoutParams layoutParams) {
            // Uses the layout params that setEmptyView or the constructor passes in, which are
            // MATCH_PARENT in both directions.
            setLayoutParams(layoutParams);
        }

        @Override
        public void onRecyclerViewLoadStatusChanged(@NonNull LoadStatus status) {
            update();
        }

        @NonNull
        @Override
        public View getView() {
            return this;
        }
    }
}
