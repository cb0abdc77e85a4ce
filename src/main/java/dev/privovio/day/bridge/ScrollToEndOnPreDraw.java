package dev.privovio.day.bridge;

import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.RecyclerView;

/** One-shot pre-draw listener that scrolls the list to its last or
 * first item once it is about to draw, then removes itself. */
public class ScrollToEndOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    public final RecyclerView view;
    public final boolean scrollToEnd;
    public final RecyclerView.Adapter<?> adapter;

     public ScrollToEndOnPreDraw(RecyclerView view, boolean scrollToEnd, RecyclerView.Adapter<?> adapter) {
         this.view = view;
         this.scrollToEnd = scrollToEnd;
         this.adapter = adapter;
     }

    // Returns false so the current frame is skipped and redrawn after the scroll.
    @Override
    public boolean onPreDraw() {
  view.getViewTreeObserver().removeOnPreDrawListener(this);
  view.scrollToPosition(scrollToEnd ? adapter.getItemCount() - 1 : 0);
  return false;
 }
}
