package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import com.google.android.material.textfield.TextInputLayout;
import dev.privovio.day.stub.NativeCore;
import java.time.Duration;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** J9: scroll views report offsets and phases, page and snap, and dismiss the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class ScrollTest {

    DayActivity activity;

    @Before
    public void start() {
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
    }

    /** A vertical scroll view 100 x 300 at x, with content 100 x contentH. */
    View scroll(int x, int flags, float spacing, int contentH) {
        View scroll = DayBridge.makeScroll(false, flags, spacing, 3L);
        DayBridge.addChild(activity.root, scroll);
        DayBridge.setFrame(scroll, x, 0, 100, 300, null, null);
        DayBridge.setScrollContent(scroll, 100, contentH);
        frames(1);
        NativeCore.events.clear();
        return scroll;
    }

    /** Robolectric's window draws no frames: each frame here runs the scroll views' computeScroll, as drawing would. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < activity.root.getChildCount(); c++) activity.root.getChildAt(c).computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static String events() {
        return NativeCore.events.stream().filter(e -> e.startsWith("event")).collect(Collectors.joining("\n"));
    }

    /** A finger down at (x, y0) moved to y1 in 10 px steps `step` ms apart; a slow drag stops before the lift. */
    static void drag(View v, float x, float y0, float y1, long step) {
        long down = SystemClock.uptimeMillis(), t = down;
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        float dir = Math.signum(y1 - y0);
        for (float y = y0 + 10 * dir; dir != 0 && dir * (y1 - y) >= 0; y += 10 * dir) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, t += step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        if (step > 5) v.dispatchTouchEvent(MotionEvent.obtain(down, t += 400, MotionEvent.ACTION_MOVE, x, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x, y1, 0));
    }

    @Test
    public void revealsRectsAndReportsOffsetsAndPhases() {
        View scroll = scroll(0, 128 | 256, 0f, 1000);
        View label = DayBridge.makeLabel("end");
        DayBridge.addChild(scroll, label);
        DayBridge.setFrame(label, 0, 900, 100, 50, null, null);
        DayBridge.scrollToRect(scroll, 0, 900, 100, 50, false);
        frames(2);
        // The whole rect comes into view, its bottom at the viewport's.
        assertEquals(650, scroll.getScrollY());
        assertEquals("event 3 kind=12 value=0.0 text=day:scroll:0,650", events());

        // Dragging starts at the first movement and ends with the finger; the offsets of one
        // frame go out as one report.
        NativeCore.events.clear();
        drag(scroll, 50, 250, 150, 20);
        frames(2);
        assertEquals(700, scroll.getScrollY());
        assertEquals("event 3 kind=12 value=0.0 text=day:scroll-phase:1\n"
                + "event 3 kind=12 value=0.0 text=day:scroll-phase:0\n"
                + "event 3 kind=12 value=0.0 text=day:scroll:0,700", events());

        DayBridge.scrollToRect(scroll, 0, 100, 100, 50, true);
        frames(40);
        assertEquals(100, scroll.getScrollY());
        assertTrue(events().endsWith("text=day:scroll:0,100"));

        // A horizontal one reports x first.
        View row = DayBridge.makeScroll(true, 128, 0f, 4L);
        DayBridge.addChild(activity.root, row);
        DayBridge.setFrame(row, 0, 300, 300, 100, null, null);
        DayBridge.setScrollContent(row, 1000, 100);
        frames(1);
        NativeCore.events.clear();
        DayBridge.scrollToRect(row, 900, 0, 50, 100, false);
        frames(2);
        assertEquals(650, row.getScrollX());
        assertEquals("event 4 kind=12 value=0.0 text=day:scroll:650,0", events());
    }

    @Test
    public void pagesAndSnapsOnReleaseAndFling() {
        View paged = scroll(0, 8 | 256, 0f, 3000);
        View snapped = scroll(100, 16, 100f, 3000);
        // A slow release past half a page settles on the next page.
        drag(paged, 50, 250, 50, 20);
        frames(40);
        assertEquals(300, paged.getScrollY());
        assertEquals("event 3 kind=12 value=0.0 text=day:scroll-phase:1\n"
                + "event 3 kind=12 value=0.0 text=day:scroll-phase:2\n"
                + "event 3 kind=12 value=0.0 text=day:scroll-phase:0", events());
        // A drag across two pages still moves one page.
        drag(paged, 50, 290, -310, 20);
        frames(40);
        assertEquals(600, paged.getScrollY());
        // A fling goes on to the next page only. Its 20 moves fill Robolectric's pooled velocity
        // trackers, so none from an earlier test counts.
        drag(paged, 50, 250, 50, 1);
        frames(40);
        assertEquals(900, paged.getScrollY());

        // Snapping lands on the nearest multiple of the spacing, without phase reports.
        NativeCore.events.clear();
        drag(snapped, 50, 250, 110, 20);
        frames(40);
        assertEquals(100, snapped.getScrollY());
        assertEquals("", events());
    }

    @Test
    public void keepsTheFocusedFieldInViewAndDismissesTheKeyboard() {
        View scroll = scroll(0, 32 | 64, 0f, 1000);
        TextInputLayout field = (TextInputLayout) DayBridge.makeTextField(4L, "", "Name");
        DayBridge.addChild(scroll, field);
        DayBridge.setFrame(field, 0, 400, 100, 80, null, null);
        View label = DayBridge.makeLabel("x");
        DayBridge.addChild(scroll, label);
        DayBridge.setFrame(label, 0, 0, 100, 50, null, null);
        frames(1);
        EditText edit = field.getEditText();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        edit.requestFocus();
        imm.showSoftInput(edit, 0);
        DayBridge.scrollToRect(scroll, 0, 0, 100, 50, false);
        frames(1);

        // The keyboard takes the bottom half: the focused field, off screen, is brought into view.
        DayBridge.setFrame(scroll, 0, 0, 100, 150, null, null);
        frames(40);
        int[] at = new int[2], top = new int[2];
        edit.getLocationInWindow(at);
        scroll.getLocationInWindow(top);
        assertTrue(at[1] >= top[1] && at[1] + edit.getHeight() <= top[1] + 150);
        // Robolectric's window insets show no keyboard: the root's last insets are made to show one.
        ReflectionHelpers.setField(scroll.getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), true).build());

        // A tap on the field keeps the keyboard; a tap elsewhere hides it, and so does a drag.
        float fieldY = at[1] - top[1] + 10;
        drag(scroll, 50, fieldY, fieldY, 1);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        drag(scroll, 50, 20, 20, 1);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        imm.showSoftInput(edit, 0);
        drag(scroll, 50, fieldY, fieldY - 40, 20);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
