package dev.privovio.day.bridge;

/** Posted by [ScrollFocusView] to scroll its focused descendant into view. */
public class FocusScrollRunnable implements Runnable {

    public final ScrollFocusView view;
     public FocusScrollRunnable(ScrollFocusView view) {
         this.view = view;
     }

 @Override
 public void run() {
  ScrollFocusView.runScrollToFocus(view);
 }
}
