package dev.privovio.day.piece.pager;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.DayRuntime;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal paged container. Child views added after construction are detached from the view
 * tree (up to a limit) and shown as pages, in the order set through {@link #configure}.
 */
public final class DayPager extends FrameLayout {

    public final long handle;
    public final int detachLimit;
    public final ViewPager viewPager;
    public final ArrayList<View> detachedViews = new ArrayList<>();  // page views, in the order they were added
    public final ArrayList<Integer> pageOrder = new ArrayList<>();   // pager page -> index into detachedViews
    public final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup group, int position, Object page) {
            group.removeView((View) page);
        }

        @Override
        public int getCount() {
            return pageOrder.size();
        }

        @Override
        public int getItemPosition(Object page) {
            // Maps the view to its detachedViews index, then to its pager position. An unknown
            // view gives -1, which never matches because only non-negative indices are stored.
            int index = pageOrder.indexOf(detachedViews.indexOf(page));
            return index < 0 ? -2 : index;  // -2: the view is no longer one of the pages
        }

        @Override
        public Object instantiateItem(ViewGroup group, int position) {
            View child = detachedViews.get(pageOrder.get(position));
            // The view may still sit in another container; take it back first.
            if (child.getParent() instanceof ViewGroup) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            group.addView(child);
            return child;
        }

        @Override
        public boolean isViewFromObject(View view, Object page) {
            return view == page;
        }
    };

    public boolean initializing;
    public boolean dragging, updating;
    /**
     * Negative until the first scroll, so no progress is reported before then.
     */
    public float scrollPosition = -1f;
    public boolean postPending;
    public String pendingState;
    public int pendingPage;
    public long pendingTime;
    public long requestId;
    public final boolean trackProgress;

    public final Runnable progressTask = this::reportProgress;

    public DayPager(long handle, int detachLimit, boolean trackProgress) {
        super(DayRuntime.ctx);
        this.handle = handle;
        this.detachLimit = detachLimit;
        this.trackProgress = trackProgress;
        viewPager = new ViewPager(DayRuntime.ctx) {
            public float touchStartX;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                // Multi-finger touches and touches that start within 24dp of either edge are
                // left to the children.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchStartX = event.getX();
                }
                // 24dp in pixels; at density 2 this is 48px.
                float edge = 24f * getResources().getDisplayMetrics().density;
                if (event.getPointerCount() > 1
                        || touchStartX < edge
                        || touchStartX > getWidth() - edge) {
                    return false;
                }
                return super.onInterceptTouchEvent(event);
            }
        };
        viewPager.setId(View.generateViewId());
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        // onViewAdded runs inside addView; this keeps the pager from being taken as a page.
        initializing = true;
        addView(viewPager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        initializing = false;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int pixels) {
                // Progress is coalesced to one report per animation frame.
                if (trackProgress) {
                    // Page 1 scrolled a quarter of the way gives 1.25.
                    scrollPosition = position + offset;
                    if (!postPending) {
                        postPending = true;
                        postOnAnimation(progressTask);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0: the pager is idle.
                if (trackProgress && state == 0
                        && viewPager.getCurrentItem() < pageOrder.size()) {
                    // Report the settled position immediately.
                    DayPager.this.scrollPosition = viewPager.getCurrentItem();
                    // The queued frame report is cancelled so the settled position is not reported
                    // twice.
                    removeCallbacks(progressTask);
                    postPending = false;
                    progressTask.run();
                }
                if (updating) return;  // programmatic settles are not user events
                if (state != 0 && !dragging) {
                    dragging = true;
                    emitEvent("begin " + requestId);
                }
                if (state == 0 && dragging) {
                    dragging = false;
                    int position = viewPager.getCurrentItem();
                    if (position < pageOrder.size()) {
                        // Reports the detachedViews index of the settled page, not its pager
                        // position.
                        emitEvent("settle " + requestId + " " + pageOrder.get(position));
                    }
                    // A configure that arrived mid-drag is applied now that the drag has settled.
                    if (pendingState != null) {
                        String order = pendingState;
                        int page = pendingPage;
                        long time = pendingTime;
                        pendingState = null;
                        // Posted rather than run inside the listener; dragging is already false by
                        // then, so applyPages applies the order instead of buffering it again.
                        DayPager.this.post(() -> applyPending(time, order, page));
                    }
                }
            }

            public final void applyPending(long time, String order, int page) {
                // A buffered request is dropped if a newer one was applied meanwhile; pending time
                // 5 after an applied time 7 is ignored, while equal times still apply.
                if (time >= requestId) applyPages(order, page, time);
            }
        });
    }

    public static void configure(View view, String order, int page, long time) {
        ((DayPager) view).applyPages(order, page, time);
    }

    public static View make(long handle, int detachLimit, boolean trackProgress) {
        return new DayPager(handle, detachLimit, trackProgress);
    }

    /** Captures children added from outside as page views, up to the limit, and detaches them
     *  from the view tree. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (!initializing && child != viewPager && !detachedViews.contains(child)
                && detachedViews.size() < detachLimit) {
            detachedViews.add(child);
            // Views past detachLimit stay as ordinary children.
            removeView(child);
        }
    }

    /** Applies a comma-separated page order and selects the given page; while a drag is in
     *  progress the request is buffered until the drag settles. */
    public final void applyPages(String order, int page, long time) {
        if (dragging) {
            // Only the latest request made during a drag is kept; earlier ones are overwritten.
            pendingState = order;
            pendingPage = page;
            pendingTime = time;
            return;
        }
        // Set for the whole update so page changes made here raise no begin or settle events.
        updating = true;
        requestId = time;
        pageOrder.clear();
        // An empty string would split into one empty entry that parseInt rejects; here it just
        // leaves no pages.
        if (!order.isEmpty()) {
            for (String raw : order.split(",")) {
                // Entries must be plain integers. Out-of-range and repeated indices are skipped,
                // so "2,0,2,9" with three views gives [2, 0].
                int carriedId = Integer.parseInt(raw);
                if (carriedId >= 0 && carriedId < detachedViews.size()
                        && !pageOrder.contains(carriedId)) {
                    pageOrder.add(carriedId);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The page argument is a detachedViews index; if it is not in the order, the current page
        // is left as is.
        int targetPosition = pageOrder.indexOf(page);
        if (targetPosition >= 0) viewPager.setCurrentItem(targetPosition, /*smoothScroll=*/false);
        updating = false;
    }

    public final void emitEvent(String payload) {
        DayBridge.nativeOnEvent(handle, 12, 0.0, payload);
    }

    public final void reportProgress() {
        postPending = false;
        if (scrollPosition >= 0f) {
            emitEvent("progress " + requestId + " " + scrollPosition);
        }
    }
}
