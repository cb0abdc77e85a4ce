/*
 * Robolectric tests for three bridge widgets: the pager, pull-to-refresh and settings rows with
 * list items. Each test mounts a widget under a fresh DayActivity's root and drives it with
 * synthetic touches. It then checks the reports the NativeCore stub records, or the pixels and
 * sizes the views produce. Because Robolectric's window draws nothing, `frames` stands in for
 * drawing passes so that scrollers and settle animations can advance. `drag` holds back or sends
 * the lift, so a test can act in the middle of a gesture.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import dev.privovio.day.piece.pager.DayPager;
import dev.privovio.day.piece.pullrefresh.DayPullRefresh;
import dev.privovio.day.piece.settings.DaySettingsRow;
import dev.privovio.day.stub.NativeCore;
import java.time.Duration;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** J13: pager; J14: pull to refresh; J15: settings rows and list items. */
@RunWith(RobolectricTestRunner.class)
public class PiecesTest {

    /**
     * Rebuilt before every test; its root is the parent that `mount` attaches views to.
     */
    DayActivity activity;

    @Before
    public void start() {
        // Clears the stub's recorded calls and hooks before the activity is built, so nothing from
        // an earlier test leaks into this one.
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
    }

    /**
     * Attaches the view at the origin with size w by h and runs pending looper work so it is laid
     * out; returns the same view so callers can cast it.
     */
    View mount(View view, int w, int h) {
        DayBridge.addChild(activity.root, view);
        DayBridge.setFrame(view, 0, 0, w, h, null, null);
        idle(0);
        return view;
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due; idle(0)
     * only runs what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String events() {
        // Keeps only entries starting with "event" and joins them with newlines, so tests can
        // compare the reports in order as one string.
        return NativeCore.events.stream().filter(e -> e.startsWith("event")).collect(Collectors.joining("\n"));
    }

    /**
     * A finger moved from (x0, y0) to (x1, y1) in 20 steps, 5 ms apart, and lifted if asked. Twenty
     * moves fill Robolectric's pooled velocity trackers, so none from an earlier test counts.
     */
    static Runnable drag(View v, float x0, float y0, float x1, float y1, boolean lift) {
        // All events share this down time: moves land at down+5 through down+100 and the lift at
        // down+105.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 20; i++) {
            // Positions are linear steps: for drag(vp, 250, 100, 50, 100) the first move is at x
            // 240 and the twentieth lands exactly on x 50.
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 5, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20, 0));
        }
        // The lift is returned rather than only sent, so a caller can keep the finger down, do
        // something, then release.
        Runnable up = () -> v.dispatchTouchEvent(MotionEvent.obtain(down, down + 105, MotionEvent.ACTION_UP, x1, y1, 0));
        if (lift) up.run();
        return up;
    }

    /** Robolectric's window draws no frames; this draws n of them as ViewRootImpl would, at the clock's time. */
    static void frames(View v, int n) {
        // Needs a laid-out view: a zero width or height would make the bitmap creation fail.
        Canvas canvas = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++) {
            // Stamps the attach info's drawing time with the looper clock before each pass, so
            // animations read during draw follow the simulated time.
            ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // Lets the ViewPager's scroller advance before drawing, as a real frame does.
            v.computeScroll();
            v.draw(canvas);
            // 16 ms between frames; 40 frames cover 640 ms of simulated time.
            idle(16);
        }
    }

    @Test
    public void pagerOrdersPagesAndReportsDrags() {
        DayPager pager = (DayPager) mount(DayPager.make(20L, 3, true), 300, 200);
        View[] pages = new View[3];
        for (int i = 0; i < 3; i++) DayBridge.addChild(pager, pages[i] = DayBridge.makeLabel("P" + i));
        // The added pages do not become direct children of the pager, which keeps a single child.
        assertEquals(1, pager.getChildCount());
        // Unknown and repeated pages are left out; a configure raises no begin or settle.
        DayPager.configure(pager, "2,0,2,9,1", 0, 5);
        // Order "2,0,2,9,1" keeps 2, 0, 1, so page 0 sits at position 1; the last argument, 5, is
        // echoed in the reports.
        idle(100);
        ViewPager vp = pager.viewPager;
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(1, vp.getCurrentItem());
        assertSame(vp, pages[0].getParent());
        // The only report is progress tagged 5 at position 1.0, with no begin or settle.
        assertEquals("event 20 kind=12 value=0.0 text=progress 5 1.0", events());

        // A swipe to the next page: one begin, progress once a frame, then the settled page (P1).
        NativeCore.events.clear();
        // Leftward swipe of 200 px across the 300 px pager, lifted at the end.
        drag(vp, 250, 100, 50, 100, true);
        // Forty frames give the settle animation time to finish.
        frames(vp, 40);
        // Strips the common prefix so each line holds only the report text.
        String[] lines = events().replace("event 20 kind=12 value=0.0 text=", "").split("\n");
        assertEquals("begin 5", lines[0]);
        assertTrue(lines[1].startsWith("progress 5 1."));
        // Position 2 in [2, 0, 1] holds page 1, so progress ends at 2.0 while the settle names
        // page 1.
        assertEquals("progress 5 2.0", lines[lines.length - 2]);
        assertEquals("settle 5 1", lines[lines.length - 1]);

        // A configure during a drag waits for the settle.
        NativeCore.events.clear();
        // Rightward drag with the finger still down, so the pager is mid-drag when configured.
        Runnable lift = drag(vp, 50, 100, 250, 100, false);
        DayPager.configure(pager, "0,1,2", 2, 6);
        // The new order is held back while the finger is down.
        assertEquals("[2, 0, 1]", pager.pageOrder.toString());
        lift.run();
        frames(vp, 40);
        // The drag settles on page 0 under the old tag 5; only then is the held configure applied,
        // reporting tag 6 at position 2.0.
        assertTrue(events().endsWith("text=settle 5 0\nevent 20 kind=12 value=0.0 text=progress 6 2.0"));
        assertEquals("[0, 1, 2]", pager.pageOrder.toString());
        assertEquals(2, vp.getCurrentItem());
        // Under the new order [0, 1, 2], page 2 is at position 2.
        assertEquals(2, vp.getAdapter().getItemPosition(pages[2]));
    }

    @Test
    public void pullReportsRefresh() {
        // Made with refreshing off and reporting under id 21.
        SwipeRefreshLayout pull = (SwipeRefreshLayout) mount(DayPullRefresh.makePullRefresh(21L, false), 200, 400);
        View content = DayBridge.makeContainer();
        DayBridge.addChild(pull, content);
        idle(0);
        // Pulls 340 px down from near the top edge and lifts.
        drag(pull, 100, 10, 100, 350, true);
        frames(pull, 30);
        assertTrue(pull.isRefreshing());
        // A refresh the user starts is reported once, with value 1.0 and an empty text.
        assertEquals("event 21 kind=12 value=1.0 text=", events());
        // The core ends and starts refreshing without events.
        DayPullRefresh.refreshCommand(pull, false);
        assertFalse(pull.isRefreshing());
        DayPullRefresh.refreshCommand(pull, true);
        assertTrue(pull.isRefreshing());
        // A pull created with refreshing on starts in that state, and the unchanged events show it
        // reported nothing.
        assertTrue(((SwipeRefreshLayout) DayPullRefresh.makePullRefresh(22L, true)).isRefreshing());
        assertEquals("event 21 kind=12 value=1.0 text=", events());
    }

    static Bitmap draw(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The highest alpha in a rect of the bitmap. */
    static int maxAlpha(Bitmap b, int x, int y, int w, int h) {
        int max = 0;
        // The unsigned shift by 24 yields the alpha byte as 0 to 255, whatever the colour.
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) max = Math.max(max, b.getPixel(i, j) >>> 24);
        return max;
    }

    /**
     * Native graphics make real pixels, so alpha and colour checks on the bitmap mean something.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsRowsAndListItemsDrawAndMeasure() {
        // A row with a chevron (1) that forwards its clicks (8).
        View row = mount(DaySettingsRow.makeRow("Wi-Fi", "On", "", 0, 1 | 8, true), 300, 80);
        // Toggle with id 23, initially off.
        View toggle = DayBridge.makeToggle(23L, false, true);
        DayBridge.addChild(row, toggle);
        DayBridge.setFrame(toggle, 200, 10, 50, 30, null, null);
        idle(0);
        assertEquals("Wi-Fi. On", row.getContentDescription());
        // The row's click goes to the toggle, reported under the toggle's id with value 1.0.
        row.performClick();
        assertEquals("event 23 kind=2 value=1.0 text=null", events());
        Bitmap on = draw(row);
        // Fully opaque pixels in the left half come from the row's texts.
        assertEquals(255, maxAlpha(on, 0, 0, 150, 80));
        // Some drawn pixels near the right end, past the toggle's frame, come from the chevron.
        assertTrue(maxAlpha(on, 262, 30, 20, 20) > 0);
        // A disabled row draws its texts at 38%.
        DaySettingsRow.setRowEnabled(row, false);
        int dimmed = maxAlpha(draw(row), 0, 0, 150, 80);
        // 38% of 255 is about 97; the range leaves room for antialiasing.
        assertTrue(String.valueOf(dimmed), dimmed > 80 && dimmed < 110);

        // Heights add up with a 2 dp gap; hidden texts take no room; narrow text wraps.
        float both = DaySettingsRow.rowTextHeight(row, 200);
        float width = DaySettingsRow.rowTextWidth(row);
        DaySettingsRow.setRowTexts(row, "Wi-Fi", "");
        float primary = DaySettingsRow.rowTextHeight(row, 200);
        // Clearing the short value leaves the width unchanged.
        assertEquals(width, DaySettingsRow.rowTextWidth(row), 0f);
        DaySettingsRow.setRowTexts(row, "", "On");
        assertEquals(both, primary + DaySettingsRow.rowTextHeight(row, 200) + 2, 0f);
        DaySettingsRow.setRowTexts(row, "Wi-Fi", "Connected to the network at home");
        assertTrue(DaySettingsRow.rowTextWidth(row) > width);
        // At 60 px the text wraps onto more lines than at 600 px, so it is taller.
        assertTrue(DaySettingsRow.rowTextHeight(row, 60) > DaySettingsRow.rowTextHeight(row, 600));

        DayListItem item = (DayListItem) DayListItem.make("Title", "Subtitle", "", "day_symbol_check", 0xFF00FF00, true);
        // Title and subtitle give 72; with the subtitle cleared the same item measures 56.
        assertEquals(72, measuredHeight(item));
        assertEquals(View.GONE, item.trailingView.getVisibility());
        assertEquals(View.VISIBLE, item.checkView.getVisibility());
        DayListItem.setTexts(item, "Title", "", "3");
        DayListItem.setChecked(item, false);
        assertEquals(56, measuredHeight(item));
        assertEquals(View.VISIBLE, item.trailingView.getVisibility());
        assertEquals(View.GONE, item.checkView.getVisibility());
        Bitmap drawn = draw(item);
        // The icon, tinted, at the start; the title beside it.
        assertEquals(0xFF00FF00, drawn.getPixel(12, 28) | 0xFF000000);
        assertEquals(255, maxAlpha(drawn, 40, 0, 100, 56));
        // Right to left, the item is mirrored: the icon moves to the right end.
        DayBridge.setViewDirection(item, true);
        // Measures and lays out again so the children are placed in the mirrored order before
        // drawing.
        measuredHeight(item);
        // 287 is 300 − 1 − 12, the mirror of the pixel checked before the direction change.
        assertEquals(0xFF00FF00, draw(item).getPixel(287, 28) | 0xFF000000);
        DayListItem.setIcon(item, "", 0);
        assertEquals(View.GONE, item.iconView.getVisibility());
    }

    static int measuredHeight(View v) {
        // Exactly 300 wide with unbounded height, then laid out at the measured height so that
        // drawing has a size.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, 300, v.getMeasuredHeight());
        return v.getMeasuredHeight();
    }
}
