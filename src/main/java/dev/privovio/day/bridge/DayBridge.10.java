package dev.privovio.day.bridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import unnamed.ColorResolver;
import unnamed.ThemeColors;

public final class DayBridge extends DayRuntime {
  public static String activeName;
  public static final WeakHashMap viewRegistry = new WeakHashMap<>();
  public static final WeakHashMap viewBindings = new WeakHashMap<>();
  public static final WeakHashMap viewListeners = new WeakHashMap<>();
  public static final WeakHashMap viewHandles = new WeakHashMap<>();
  public static final WeakHashMap viewObservers = new WeakHashMap<>();
  public static final Set trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static final WeakHashMap viewCallbacks = new WeakHashMap<>();
  public static WeakReference currentTarget = new WeakReference<>(null);
  public static int nextViewId = 3495;
  public static final HashMap handleMap = new HashMap<>();
  public static final WeakHashMap viewStates = new WeakHashMap<>();
  public static final Map identityBindings = new IdentityHashMap<>();
  public static final Map attachedStates = new WeakHashMap<>();
  public static final HashMap handleRegistry = new HashMap<>();
  public static final Set observedViews = Collections.newSetFromMap(new WeakHashMap<>());

  /** Per-view touch and gesture tracking state. */
  public static final class TouchState {
    public long doubleTapTime;
    public float startRawX;
    public float startRawY;
    public boolean released;
    public boolean tracking;
    public boolean pressed;
    public boolean moved;
    public boolean longPressFired;
    public boolean tapConfirmed;
    public boolean cancelled;
    public long downTime;
    public long upTime;
    public long lastMoveTime;
    public long pressHandle;
    public long tapHandle;
    public long longPressHandle;
    public int pointerId;
    public GestureDetector gestureDetector;
    public GestureListener gestureListener;
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public float lastX;
    public float lastY;
    public boolean dragStarted;
    public boolean scrolling;
    public boolean flinging;
    public boolean consumed;
    public boolean intercepting;
    public boolean disallowIntercept;
    public final int[] location = new int[2];
    public final SparseArray pointers = new SparseArray<>();
  }

  /**
   * Drives one animated property of a view; ends itself once the view has been
   * detached after being attached.
   */
  public static final class ViewAnimationListener extends AnimatorListenerAdapter
      implements ValueAnimator.AnimatorUpdateListener {
    public boolean cancelled;
    public boolean wasAttached;
    public boolean endPosted;
    public final View view;
    public final int slot;
    public final ValueUpdater updater;
    public final Runnable onEnd;

    public ViewAnimationListener(View view, int slot, ValueUpdater updater, Runnable onEnd) {
      this.view = view;
      this.slot = slot;
      this.updater = updater;
      this.onEnd = onEnd;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
      cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      ValueAnimator[] animators = (ValueAnimator[]) DayBridge.viewAnimators().get(view);
      if (animators != null) {
        int index = slot;
        // Only clears the slot if it still holds this animator, since a newer animator may already
        // have replaced it.
        if (animators[index] == animator) {
          animators[index] = null;
        }
      }
      // onEnd is not run for a cancelled animation.
      if (!cancelled) {
        onEnd.run();
      }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
      if (view.isAttachedToWindow()) {
        wasAttached = true;
      } else if (wasAttached) {
        if (!endPosted) {
          endPosted = true;
          // The end is posted rather than called inside the update callback, and endPosted keeps
          // later frames from posting it again.
          DayRuntime.mainHandler.post(() -> {
            if (animator.isStarted()) {
              animator.end();
            }
          });
        }
        return;
      }
      updater.update((Float) animator.getAnimatedValue());
    }
  }

  public interface ValueUpdater {
    void update(float value);
  }

  /**
   * RecyclerView backed by a native list: pins section headers, reports the
   * visible range to native code and forwards user-driven scrolls in reader mode.
   */
  public static final class DayListView extends RecyclerView {
    public boolean pinnedHeaders;
    public DayContainer pinnedHeader;
    public boolean pinnedShown;
    public boolean hasRowKinds;
    public boolean reportViewport;
    public boolean readerMode;
    public boolean dragReported;
    public boolean userScrollPending;
    public boolean viewportPosted;
    public int scrollGeneration;
    public int smoothPosition;
    public int smoothAlign;
    public int pinnedRow = -1;
    public final Runnable clearUserScroll = new Runnable() {
      @Override
      public void run() {
        DayListView.this.userScrollPending = false;
      }
    };
    public int savedPosition = -1;
    public int lastFirst = -1;
    public int lastLast = -1;
    public int lastRemaining = -1;
    public final Runnable viewportUpdate = new Runnable() {
      @Override
      public void run() {
        DayListView list = DayListView.this;
        list.viewportPosted = false;
        list.updateViewport();
      }
    };
    public int smoothGeneration = -1;
    public final long nativeHandle;
    public final int rowHeight;

    public DayListView(Context context, long nativeHandle, int rowHeight) {
      super(context);
      this.nativeHandle = nativeHandle;
      this.rowHeight = rowHeight;
    }

    // Align 2 centers the row, 3 puts it at the bottom, anything else at the top.
    public static int alignOffset(int align, int space, int size) {
      if (align == 2) {
        return (space - size) / 2;
      }
      if (align == 3) {
        return space - size;
      }
      return 0;
    }

    public void cancelUserScroll() {
      userScrollPending = false;
      removeCallbacks(clearUserScroll);
    }

    /** First opaque background color up the view tree, else the theme's. */
    public int resolveBackgroundColor() {
      View view = this;
      while (view != null) {
        Drawable background = view.getBackground();
        int color;
        if (background instanceof ColorDrawable) {
          color = ((ColorDrawable) background).getColor();
        } else if (background instanceof GradientDrawable) {
          GradientDrawable drawable = (GradientDrawable) background;
          if (drawable.getColor() != null) {
            color = drawable.getColor().getDefaultColor();
          } else {
            color = 0;
          }
        } else {
          color = 0;
        }
        // A color counts only if both the drawable alpha and the color's own alpha byte are 255. A
        // GradientDrawable without a color list yields 0 and is skipped.
        if (background != null && background.getAlpha() == 255 && color >>> 24 == 255) {
          return color;
        }
        if (view instanceof DayContainer) {
          DayContainer container = (DayContainer) view;
          if (container.getFillColor() != 0) {
            return container.getFillColor();
          }
        }
        if (view.getParent() instanceof View) {
          view = (View) view.getParent();
          continue;
        }
        view = null;
      }
      // Used when no opaque ancestor background or container fill is found.
      return ColorResolver.resolve(this, ThemeColors.listBackground, -1);
    }

    public void resetViewport() {
      lastRemaining = -1;
      lastLast = -1;
      lastFirst = -1;
      invalidatePinnedRow();
    }

    public void smoothScrollTo(int generation, int position, int align, int distance) {
      // Nothing to animate. smoothGeneration is left unset, so no settle step follows; only the
      // viewport is reported.
      if (distance == 0) {
        scheduleViewportUpdate();
        return;
      }
      smoothGeneration = generation;
      smoothPosition = position;
      smoothAlign = align;
      smoothScrollBy(0, distance);
    }

    public void hidePinnedHeader() {
      View view = pinnedHeader;
      if (view != null && pinnedShown) {
        pinnedShown = false;
        view.setVisibility(4);
        DayBridge.nativeListRecycle(nativeHandle, pinnedHeader);
        pinnedRow = -1;
      }
    }

    public void layoutPinnedHeader(int height) {
      int width = getWidth();
      // Skips re-measuring when the header is already laid out at this exact size.
      if (!pinnedHeader.isLayoutRequested() && pinnedHeader.getWidth() == width
          && pinnedHeader.getHeight() == height) {
        return;
      }
      pinnedHeader.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824),
          View.MeasureSpec.makeMeasureSpec(height, 1073741824));
      pinnedHeader.layout(0, 0, width, height);
    }

    public int pinnedHeaderHeight() {
      ViewGroup.LayoutParams layoutParams = pinnedHeader.getLayoutParams();
      if (layoutParams != null) {
        int height = layoutParams.height;
        // Only a positive explicit height is used. MATCH_PARENT and WRAP_CONTENT are negative, so
        // they fall back to rowHeight.
        if (height > 0) {
          return height;
        }
      }
      return rowHeight;
    }

    public void invalidatePinnedRow() {
      pinnedRow = -1;
    }

    // Marks the next scroll as user-driven for a short while.
    public void markUserScroll() {
      if (!readerMode) {
        return;
      }
      userScrollPending = true;
      removeCallbacks(clearUserScroll);
      // Scrolls within 150 ms of a key, motion or accessibility action are treated as user-driven.
      postDelayed(clearUserScroll, 150L);
    }

    public void scheduleViewportUpdate() {
      // Coalesces many layout and scroll events into one posted update per frame loop.
      if (reportViewport && !viewportPosted) {
        viewportPosted = true;
        post(viewportUpdate);
      }
    }

    public int rowKind(int position) {
      // Skips the native call when neither pinned headers nor row kinds are in use.
      if (!pinnedHeaders && !hasRowKinds) {
        return 0;
      }
      return DayBridge.nativeListRowKind(nativeHandle, position);
    }

    @Override
    public void onScrollStateChanged(int state) {
      super.onScrollStateChanged(state);
      dragReported = false;
      // State 1 is a user drag, which abandons any pending settle of a programmatic smooth scroll.
      if (state == 1) {
        smoothGeneration = -1;
      }
      if (state == 0) {
        int generation = smoothGeneration;
        if (generation >= 0 && generation == scrollGeneration) {
          smoothGeneration = -1;
          LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
          if (layoutManager != null) {
            int position = smoothPosition;
            int align = smoothAlign;
            int expected = scrollGeneration;
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
              int space = getHeight() - getPaddingTop() - getPaddingBottom();
              int target = getPaddingTop() + alignOffset(align, space, layoutManager.getDecoratedMeasuredHeight(view));
              int top = layoutManager.getDecoratedTop(view);
              // Stops when the row is already at the target, or when it cannot get closer because
              // the list has hit that end.
              if (top == target || top > target && !canScrollVertically(1) || top < target && !canScrollVertically(-1)) {
                return;
              }
            }
            // The smooth scroll stopped short of the target; settle it exactly.
            post(new Runnable() {
              @Override
              public void run() {
                int current = expected;
                DayListView list = DayListView.this;
                // The adapter may have shrunk since the scroll began, so the position is checked
                // against the current item count.
                if (current == list.scrollGeneration && list.getAdapter() != null
                    && position < DayListView.this.getAdapter().getItemCount()) {
                  DayListView.this.scrollToRow(position, align, false);
                }
              }
            });
          }
        }
      }
    }

    public void scrollToRow(int position, int align, boolean smooth) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
      RecyclerView.Adapter adapter = getAdapter();
      int count;
      if (adapter == null) {
        count = 0;
      } else {
        count = adapter.getItemCount();
      }
      if (layoutManager != null && count != 0) {
        // Each call bumps the generation, which invalidates every posted settle, jump and pre-draw
        // step from earlier calls.
        int generation = scrollGeneration + 1;
        scrollGeneration = generation;
        smoothGeneration = -1;
        // Clears any pending user-scroll mark so a programmatic scroll is not reported as a reader
        // scroll. Also stops a fling that would fight the new position.
        cancelUserScroll();
        stopScroll();
        int paddingTop = getPaddingTop();
        int space = getHeight() - getPaddingTop() - getPaddingBottom();
        View view = layoutManager.findViewByPosition(position);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (align == 0) {
          if (view != null) {
            int top = layoutManager.getDecoratedTop(view);
            int bottom = layoutManager.getDecoratedBottom(view);
            // With align 0, a row that is already fully inside the padded area needs no scroll;
            // only the viewport report is refreshed.
            if (top >= paddingTop && bottom <= paddingTop + space) {
              scheduleViewportUpdate();
              return;
            }
            // Align 0 picks the nearest edge: a row hanging off the bottom is bottom-aligned and
            // one cut off at the top is top-aligned.
            if (top >= paddingTop) {
              align = 3;
            } else {
              align = 1;
            }
          } else if (first == -1 || position >= first) {
            align = 3;
          } else {
            align = 1;
          }
        }
        int rowSize;
        if (view != null) {
          rowSize = layoutManager.getDecoratedMeasuredHeight(view);
        } else {
          rowSize = rowHeight;
        }
        int target = alignOffset(align, space, rowSize) + paddingTop;
        if (smooth && first != -1 && last != -1) {
          int visible = Math.max(1, last - first + 1);
          int rowTop;
          if (view == null) {
            View lastView;
            // A row up to two screens below the last visible one is estimated from the last view's
            // bottom. For example, last bottom 900, rowHeight 50 and position last+3 give rowTop
            // 1000.
            if (position > last && position <= visible * 2 + last
                && (lastView = layoutManager.findViewByPosition(last)) != null) {
              rowTop = layoutManager.getDecoratedBottom(lastView) + (position - last - 1) * rowHeight;
            } else {
              View firstView;
              if (position >= first || position < first - visible * 2
                  || (firstView = layoutManager.findViewByPosition(first)) == null) {
                // Too far to estimate: jump to a screen away, then smooth-scroll the rest.
                if (position <= last) {
                  // For a row above the viewport the jump lands one screen past it on the other
                  // side, and the following smooth scroll runs upward.
                  space = -space;
                }
                int estimate = Math.max(1, rowHeight);
                int offset = target - paddingTop + space;
                // Estimates the jump from a uniform rowHeight: start is the row that would sit at
                // the top if the target row lay target+space below it, clamped to the adapter
                // range. For example, rowHeight 50, align 1, space 800 and position 100 give
                // offset 800 and start 84 at offset 0, so row 100 is estimated one screen below
                // its target. The final smooth scroll of space then covers that screen.
                int start = Math.max(0, Math.min(count - 1, position + -Math.floorDiv(offset, estimate)));
                // When clamping moves start, (start - position) * estimate adjusts the offset so
                // the target row's estimated place stays the same.
                layoutManager.scrollToPositionWithOffset(start, offset + (start - position) * estimate);
                int jumpAlign = align;
                int distance = space;
                post(new Runnable() {
                  public int attempts = 0;

                  @Override
                  public void run() {
                    int current = generation;
                    DayListView list = DayListView.this;
                    // A newer scrollToRow has incremented scrollGeneration, so this pending step
                    // is stale and is dropped.
                    if (current != list.scrollGeneration) {
                      return;
                    }
                    // Waits for the jump's layout and pending adapter updates to settle before
                    // measuring the smooth scroll. It re-posts at most 10 times, then scrolls
                    // anyway.
                    if (!list.isLayoutRequested() && !DayListView.this.hasPendingAdapterUpdates() || this.attempts++ >= 10) {
                      DayListView.this.smoothScrollTo(generation, position, jumpAlign, distance);
                      return;
                    }
                    DayListView.this.post(this);
                  }
                });
                return;
              }
              // Same estimate upward: rows between the target and the first visible view are
              // assumed to be rowHeight tall each.
              rowTop = layoutManager.getDecoratedTop(firstView) - (first - position) * rowHeight;
            }
          } else {
            rowTop = layoutManager.getDecoratedTop(view);
          }
          smoothScrollTo(generation, position, align, rowTop - target);
          return;
        }
        int expected = generation;
        int scrollAlign = align;
        layoutManager.scrollToPositionWithOffset(position, target - paddingTop);
        // A top-aligned offset does not depend on the row's height, so only center and bottom
        // alignments need the re-check after measuring.
        if (scrollAlign != 1) {
          int measured = rowSize;
          int visibleSpace = space;
          // Re-align once the row's real height is known.
          getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
              // One-shot listener: removes itself before any early return.
              DayListView.this.getViewTreeObserver().removeOnPreDrawListener(this);
              if (expected != DayListView.this.scrollGeneration) {
                return true;
              }
              View row = layoutManager.findViewByPosition(position);
              if (row == null) {
                return true;
              }
              int height = layoutManager.getDecoratedMeasuredHeight(row);
              if (height == measured) {
                return true;
              }
              layoutManager.scrollToPositionWithOffset(position, DayListView.alignOffset(scrollAlign, visibleSpace, height));
              // Returning false skips this frame so the corrected position is drawn instead of the
              // misaligned one.
              return false;
            }
          });
        }
      }
    }

    @Override
    public void onScrolled(int dx, int dy) {
      super.onScrolled(dx, dy);
      if (readerMode && dy != 0) {
        // In reader mode, a drag is reported once per scroll-state change, and any other scroll is
        // reported only if it follows a marked user action.
        if (getScrollState() == 1) {
          if (dragReported) {
            return;
          }
          dragReported = true;
        } else if (!userScrollPending) {
          return;
        }
        userScrollPending = false;
        DayBridge.nativeListReaderScroll(nativeHandle);
      }
    }

    public void updateViewport() {
      if (reportViewport) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        RecyclerView.Adapter adapter = getAdapter();
        int count;
        if (adapter == null) {
          count = 0;
        } else {
          count = adapter.getItemCount();
        }
        if (layoutManager != null && count != 0 && getHeight() != 0) {
          int first = layoutManager.findFirstVisibleItemPosition();
          int last = layoutManager.findLastVisibleItemPosition();
          if (first != -1) {
            // Guards against a missing or inverted last index so the reported range is never
            // empty.
            if (last == -1 || last < first) {
              last = first;
            }
            int bottomEdge = getHeight() - getPaddingBottom();
            View view = layoutManager.findViewByPosition(count - 1);
            int remaining;
            if (view != null) {
              remaining = Math.max(0, layoutManager.getDecoratedBottom(view) - bottomEdge);
            } else {
              // When the last row is not laid out, the amount reported is at least 1, so an
              // unmeasured end is never reported as fully reached. When the last row is laid out,
              // 0 means its bottom is at or above the padded bottom edge.
              remaining = Math.max(1,
                  computeVerticalScrollRange() - computeVerticalScrollOffset()
                  - computeVerticalScrollExtent());
            }
            // Native code is told only about changes. resetViewport's -1 values force the next
            // report through.
            if (first != lastFirst || last != lastLast || remaining != lastRemaining) {
              lastFirst = first;
              lastLast = last;
              lastRemaining = remaining;
              DayBridge.nativeListViewport(nativeHandle, first, last, remaining);
            }
          }
        }
      }
    }

    public void updatePinnedHeader() {
      if (pinnedHeaders) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int first;
        if (layoutManager == null) {
          first = -1;
        } else {
          first = layoutManager.findFirstVisibleItemPosition();
        }
        int nativeListHeaderOf;
        if (first != -1 && getWidth() != 0) {
          nativeListHeaderOf = DayBridge.nativeListHeaderOf(nativeHandle, first);
        } else {
          nativeListHeaderOf = -1;
        }
        int paddingTop = getPaddingTop();
        RecyclerView.ViewHolder headerHolder;
        if (nativeListHeaderOf < 0) {
          headerHolder = null;
        } else {
          headerHolder = findViewHolderForAdapterPosition(nativeListHeaderOf);
        }
        // No header applies, or the header's own row is still at or below the top padding, so no
        // pinned copy is needed.
        if (nativeListHeaderOf < 0 || headerHolder != null && headerHolder.itemView.getTop() >= paddingTop) {
          hidePinnedHeader();
          return;
        }
        if (pinnedHeader == null) {
          (pinnedHeader = new DayContainer(getContext()) {
            @Override
            public void requestLayout() {
              super.requestLayout();
              DayListView.this.invalidate();
            }
          }).setLayoutParams(new ViewGroup.LayoutParams(-1, rowHeight));
          pinnedHeader.setImportantForAccessibility(4);
          getOverlay().add(pinnedHeader);
        }
        // Rebinding happens only when the section changes. invalidatePinnedRow forces a rebind by
        // setting -1.
        if (nativeListHeaderOf != pinnedRow) {
          pinnedRow = nativeListHeaderOf;
          DayBridge.nativeListBindPinned(nativeHandle, nativeListHeaderOf, pinnedHeader);
          pinnedHeader.setBackgroundColor(resolveBackgroundColor());
        }
        int height = pinnedHeaderHeight();
        int shift = 0;
        // A following header pushes the pinned one up as it arrives.
        for (int index = 0; index < getChildCount(); index++) {
          View childAt = getChildAt(index);
          RecyclerView.ViewHolder holder = getChildViewHolder(childAt);
          // Rows of view type 1 after the pinned section are the next headers. shift stays at or
          // below 0. For example, height 40 with the next header at paddingTop+25 gives shift -15,
          // pushing the pinned header up.
          if (holder != null && holder.getItemViewType() == 1) {
            int position = holder.getAbsoluteAdapterPosition();
            if (position != -1 && position > nativeListHeaderOf) {
              shift = Math.min(shift, childAt.getTop() - paddingTop - height);
            }
          }
        }
        layoutPinnedHeader(height);
        pinnedHeader.setTranslationY(paddingTop + shift);
        if (!pinnedShown) {
          pinnedShown = true;
          pinnedHeader.setVisibility(0);
        }
      }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
      // pinnedShown is true only after pinnedHeader has been created, so the header is non-null
      // here.
      if (pinnedShown && pinnedHeader.isLayoutRequested()) {
        layoutPinnedHeader(pinnedHeaderHeight());
      }
      super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() == 0) {
        int keyCode = event.getKeyCode();
        // D-pad up/down, tab, space, page up/down, home and end.
        if (keyCode == 19 || keyCode == 20 || keyCode == 61 || keyCode == 62 || keyCode == 92 || keyCode == 93
            || keyCode == 122 || keyCode == 123) {
          markUserScroll();
        }
      }
      return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
      if (PointerEvents.isScroll(event)) {
        markUserScroll();
      }
      return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      boolean onInterceptTouchEvent = super.onInterceptTouchEvent(event);
      // A touch-down on the pinned header is taken by the list so the row drawn beneath it does
      // not receive the press.
      if (pinnedShown && event.getActionMasked() == 0
          && event.getY() < pinnedHeader.getTranslationY() + pinnedHeader.getHeight()) {
        return true;
      }
      return onInterceptTouchEvent;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      updatePinnedHeader();
      scheduleViewportUpdate();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
      // Scroll forward/backward and the scroll up/down/to-position actions.
      if (action == 4096 || action == 8192 || action == android.R.id.accessibilityActionScrollUp
          || action == android.R.id.accessibilityActionScrollDown
          || action == android.R.id.accessibilityActionScrollToPosition) {
        markUserScroll();
      }
      return super.performAccessibilityAction(action, arguments);
    }
  }
}
