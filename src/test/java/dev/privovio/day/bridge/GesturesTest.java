/*
 * Drives finger, mouse-hover and scroll events through views the bridge builds, and checks the
 * lines the stub core logs for each recognizer. setUp mounts a 300x300 container, box, in the
 * activity root and clears the log, and child nests further views in it at given frames. event
 * assembles multi-pointer MotionEvents, and send dispatches one and then advances the paused main
 * looper by 10 ms. idle moves the clock further, so long presses and double-tap waits can run out.
 * dump returns and clears the log, so each assertion sees only what happened since the previous
 * dump; enable calls must come before the touches they are meant to catch.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import dev.privovio.day.stub.NativeCore;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** J18 gestures and J19 context menus, driven by touches on the views. */
@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    DayActivity activity;
    View box;

    @Before
    public void setUp() {
        // The stub core keeps its state in static fields shared by every test, so it is reset
        // before the activity is built.
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        box = DayBridge.makeContainer();
        DayBridge.addChild(activity.root, box);
        DayBridge.setFrame(box, 0, 0, 300, 300, null, null);
        // idle(0) runs the work posted by adding and framing the box, and the clear then drops
        // whatever that setup logged, so the first dump of a test holds only its own events.
        idle(0);
        NativeCore.events.clear();
    }

    static void idle(long ms) {
        // Robolectric's paused main looper runs tasks only when told to; idleFor advances its
        // clock by ms and runs everything that falls due, which is how these tests let delayed
        // callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A view in the box at its frame. */
    View child(int x, int y, int w, int h) {
        View v = DayBridge.makeContainer();
        DayBridge.addChild(box, v);
        DayBridge.setFrame(v, x, y, w, h, null, null);
        // Running the posted work here makes the frame take effect before the caller starts
        // touching the view.
        idle(0);
        return v;
    }

    /**
     * Pointer index 1 goes into the action's index bits, so these mean the second finger going
     * down or up; they are sent with two x/y pairs.
     */
    static final int POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    static final int POINTER_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** An event of a gesture that went down at down; x/y pairs give its pointers. */
    static MotionEvent event(int tool, long down, int action, float... xy) {
        // Each two values make one pointer, with ids 0, 1 and so on in order; an odd last value is
        // dropped.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            // Every pointer carries horizontal scroll 2 and vertical scroll 0.5; the pan check
            // below expects 80.0,20.0, forty times these.
            coords[i].setAxisValue(MotionEvent.AXIS_HSCROLL, 2f);
            coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, 0.5f);
        }
        // The event time is now, while the down time is the caller's, so the events of one gesture
        // share a down time; a mouse tool also sets the mouse source, and any other tool sets the
        // touchscreen.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1f, 1f, 0, 0,
                tool == MotionEvent.TOOL_TYPE_MOUSE ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static MotionEvent mouse(int action, float x, float y) {
        return event(MotionEvent.TOOL_TYPE_MOUSE, 0, action, x, y);
    }

    /** Dispatches a finger event to the view, then lets 10 ms pass. */
    static boolean send(View v, long down, int action, float... xy) {
        // The return value is whether the view took the touch, which the hit-slop test relies on;
        // the 10 ms idle gives successive events distinct times.
        boolean handled = v.dispatchTouchEvent(event(MotionEvent.TOOL_TYPE_FINGER, down, action, xy));
        idle(10);
        return handled;
    }

    static void tap(View v, float x, float y) {
        // Both events share the down time, and the up lands 10 ms after the down because send
        // idles between them.
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, x, y);
        send(v, t, MotionEvent.ACTION_UP, x, y);
    }

    static String dump() {
        String d = NativeCore.dump();
        NativeCore.events.clear();
        return d;
    }

    @Test
    public void dragsWithVelocityAndTaps() {
        View v = child(20, 20, 200, 100);
        // Handle 10 is enabled with false and 11 with true; the log shows 11 reporting drag lines
        // and 10 only a tap.
        DayBridge.enableGesture(v, 10, false);
        DayBridge.enableGesture(v, 11, true);
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, 30, 30);
        send(v, t, MotionEvent.ACTION_MOVE, 60, 31);
        send(v, t, MotionEvent.ACTION_MOVE, 110, 32);
        send(v, t, MotionEvent.ACTION_UP, 110, 32);
        String[] lines = dump().split("\n");
        // The first line starts the drag at the down point with zero offset; later lines give the
        // point and its offset from the down point, e.g. 110-30=80 and 32-30=2.
        assertEquals("event 11 kind=11 value=1.0 text=30.0,30.0,0,0", lines[0]);
        assertEquals("event 11 kind=11 value=2.0 text=60.0,31.0,30.0,1.0", lines[1]);
        assertEquals("event 11 kind=11 value=2.0 text=110.0,32.0,80.0,2.0", lines[2]);
        // The velocity (px/s) comes from the tracker trackVelocity fills, before the drag's end.
        assertTrue(lines[3], lines[3].startsWith("event 11 kind=11 value=9.0 text="));
        // The end line repeats the last point and offset of the moves.
        assertEquals("event 11 kind=11 value=3.0 text=110.0,32.0,80.0,2.0", lines[4]);

        // A tap still drags on the free axis; within 40 px it also clicks on the click handle.
        tap(v, 50, 50);
        // NativeCore.dump is read here without clearing, and only the end is checked, since the
        // tap also logs drag lines on 11 before the click on 10.
        assertTrue(NativeCore.dump().endsWith("event 10 kind=11 value=0.0 text=50.0,50.0,0,0"));
    }

    @Test
    public void dragAxisLongPressAndDoubleTap() {
        // Axis 2 is vertical: a sideways move ends the gesture, a vertical one drags.
        View v = child(20, 20, 200, 100);
        DayBridge.enableGesture(v, 11, true);
        DayBridge.setDragAxis(v, 2);
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, 30, 30);
        // This move is 50 px sideways and 1 px down, so on the vertical axis the first gesture
        // ends without any line in the log.
        send(v, t, MotionEvent.ACTION_MOVE, 80, 31);
        send(v, t, MotionEvent.ACTION_MOVE, 80, 90);
        send(v, t, MotionEvent.ACTION_UP, 80, 90);
        t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, 30, 30);
        // Here the drag starts at the first point past the down, 31,80, with offset 1,50 from
        // 30,30, not at the down point.
        send(v, t, MotionEvent.ACTION_MOVE, 31, 80);
        // A cancel ends the drag with value 3, just as an up would.
        send(v, t, MotionEvent.ACTION_CANCEL, 31, 80);
        assertEquals("event 11 kind=11 value=1.0 text=31.0,80.0,1.0,50.0\n"
                + "event 11 kind=11 value=3.0 text=31.0,80.0,1.0,50.0", dump());

        // A long press that fired swallows the tap of its gesture.
        View w = child(0, 150, 100, 100);
        DayBridge.enableGesture(w, 20, false);
        DayBridge.enableRecognizer(w, 21, 4);
        t = SystemClock.uptimeMillis();
        send(w, t, MotionEvent.ACTION_DOWN, 5, 6);
        // Idling 1000 ms while the finger is held lets recognizer 21 log value 4 at the down point
        // 5,6.
        idle(1000);
        send(w, t, MotionEvent.ACTION_UP, 5, 6);
        idle(1000);
        // This later tap is a new gesture, so handle 20 reports it as usual.
        tap(w, 7, 8);
        idle(1000);
        assertEquals("event 21 kind=11 value=4.0 text=5.0,6.0\n"
                + "event 20 kind=11 value=0.0 text=7.0,8.0,0,0", dump());

        // With double tap on, two taps report 5 and a lone tap reports 0 once it is confirmed.
        View d = child(150, 150, 100, 100);
        DayBridge.enableGesture(d, 30, false);
        DayBridge.enableRecognizer(d, 31, 5);
        tap(d, 5, 6);
        idle(50);
        // The second tap comes about 60 ms after the first tap's up, and one value-5 line stands
        // for both taps.
        tap(d, 5, 6);
        idle(1000);
        assertEquals("event 31 kind=11 value=5.0 text=5.0,6.0", dump());
        tap(d, 9, 9);
        // Right after a lone tap nothing is logged; the tap line appears only once the following
        // idle(1000) has passed.
        assertEquals("", dump());
        idle(1000);
        assertEquals("event 30 kind=11 value=0.0 text=9.0,9.0,0,0", dump());
    }

    @Test
    public void pressPointersPinchRotateHoverAndPan() {
        View p = child(0, 0, 100, 100);
        DayBridge.enableRecognizer(p, 40, 6);
        DayBridge.enableRecognizer(p, 41, 8);
        long t = SystemClock.uptimeMillis();
        send(p, t, MotionEvent.ACTION_DOWN, 10, 10);
        // Recognizer 41 logs each pointer: 0 at the down, 1 for a changed point, 2 for the
        // repeated point 20,10 and 3 at the up.
        send(p, t, MotionEvent.ACTION_MOVE, 20, 10);
        send(p, t, MotionEvent.ACTION_MOVE, 20, 10);
        // 500 lies outside the 100 px view, so the press of 40 ends there with value 7, while 41
        // keeps logging the pointer.
        send(p, t, MotionEvent.ACTION_MOVE, 500, 10);
        send(p, t, MotionEvent.ACTION_UP, 500, 10);
        assertEquals("event 40 kind=11 value=6.0 text=10.0,10.0\n"
                + "event 41 kind=11 value=8.0 text=0,0,10.0,10.0,1.0,0\n"
                + "event 41 kind=11 value=8.0 text=0,1,20.0,10.0,1.0,0\n"
                + "event 41 kind=11 value=8.0 text=0,2,20.0,10.0,1.0,0\n"
                + "event 40 kind=11 value=7.0 text=500.0,10.0\n"
                + "event 41 kind=11 value=8.0 text=0,1,500.0,10.0,1.0,0\n"
                + "event 41 kind=11 value=8.0 text=0,3,500.0,10.0,1.0,0", dump());
        // A press ends when its view moves under the finger (window touches compare the origin).
        send(p, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10);
        int[] at = new int[2];
        p.getLocationOnScreen(at);
        MotionEvent move = event(MotionEvent.TOOL_TYPE_FINGER, 0, MotionEvent.ACTION_MOVE, at[0] + 20, at[1] + 20);
        DayBridge.dispatchGestureTouch(move);
        // Shifting the frame 5 px right makes the same window point 15,20 in the view, and the
        // press ends there with value 7.
        DayBridge.setFrame(p, 5, 0, 100, 100, null, null);
        idle(0);
        DayBridge.dispatchGestureTouch(move);
        assertEquals("event 40 kind=11 value=6.0 text=10.0,10.0\n"
                + "event 41 kind=11 value=8.0 text=0,0,10.0,10.0,1.0,0\n"
                + "event 40 kind=11 value=7.0 text=15.0,20.0", dump());

        View z = child(0, 0, 300, 300);
        DayBridge.enablePinch(z, 50);
        DayBridge.enableRotate(z, 51);
        t = SystemClock.uptimeMillis();
        send(z, t, MotionEvent.ACTION_DOWN, 0, 100);
        // The two fingers start 300 px apart on a horizontal line, and rotation begins at their
        // midpoint 150,100 with angle 0.
        send(z, t, POINTER_DOWN, 0, 100, 300, 100);
        // Moving the second finger to 500 starts the pinch at the new midpoint 250,100, with scale
        // 1.0.
        send(z, t, MotionEvent.ACTION_MOVE, 0, 100, 500, 100);
        // The pinch began with the fingers 500 px apart, and now they are 600 apart, so the scale
        // is 600/500 = 1.2; the line between them turns vertical, π/2 radians, around the midpoint
        // 0,400.
        send(z, t, MotionEvent.ACTION_MOVE, 0, 100, 0, 700);
        send(z, t, POINTER_UP, 0, 100, 0, 700);
        // By the final up, the pinch end reports the remaining finger at 0,100 with its last scale
        // 1.2, and the rotation end keeps π/2.
        send(z, t, MotionEvent.ACTION_UP, 0, 100);
        assertEquals("event 51 kind=11 value=13.0 text=150.0,100.0,0.0,0\n"
                + "event 50 kind=11 value=16.0 text=250.0,100.0,1,0\n"
                + "event 50 kind=11 value=17.0 text=250.0,100.0,1.0,0\n"
                + "event 50 kind=11 value=17.0 text=0.0,400.0,1.2,0\n"
                + "event 51 kind=11 value=14.0 text=0.0,400.0,1.5707963267948966,0\n"
                + "event 50 kind=11 value=18.0 text=0.0,100.0,1.2,0\n"
                + "event 51 kind=11 value=15.0 text=0.0,400.0,1.5707963267948966,0", dump());

        // The hover view gets no frame; its exit line repeats the last move point 7,8 rather than
        // the exit's 9,9.
        View h = new View(activity);
        DayBridge.addChild(box, h);
        DayBridge.enableHover(h, 60);
        h.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_ENTER, 5, 6));
        h.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 7, 8));
        h.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_EXIT, 9, 9));
        View pan = child(0, 0, 50, 50);
        DayBridge.enablePan(pan, 70);
        // The scroll is taken, and the pan line gives the mouse point 3,4 followed by 80.0,20.0
        // from the axis values that event sets.
        assertTrue(pan.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_SCROLL, 3, 4)));
        assertEquals("event 60 kind=11 value=20.0 text=5.0,6.0,0,0\n"
                + "event 60 kind=11 value=21.0 text=7.0,8.0,0,0\n"
                + "event 60 kind=11 value=22.0 text=7.0,8.0,0,0\n"
                + "event 70 kind=11 value=19.0 text=3.0,4.0,80.0,20.0", dump());

        // The pointer kind goes out only when it changes (primaryPointer reads what
        // updatePointerType caches).
        DayBridge.primaryPointerType = null;
        // With the cached kind cleared and a touchscreen reported, the first mouse hover and then
        // the first finger touch each log one line, and their repeats log none.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        DayBridge.handleHover(mouse(MotionEvent.ACTION_HOVER_MOVE, 1, 1));
        DayBridge.handleHover(mouse(MotionEvent.ACTION_HOVER_MOVE, 2, 1));
        MotionEvent finger = event(MotionEvent.TOOL_TYPE_FINGER, 0, MotionEvent.ACTION_DOWN, 1, 1);
        DayBridge.dispatchGestureTouch(finger);
        DayBridge.dispatchGestureTouch(finger);
        assertEquals("event 0 kind=11 value=11.0 text=mouse\n"
                + "event 0 kind=11 value=11.0 text=touch", dump());
    }

    @Test
    public void hitSlopAndDisabling() {
        // Slop left 8, top 4, right 6, bottom 2 around a 100x50 view at 20,20.
        View v = child(20, 20, 100, 50);
        DayBridge.enableGesture(v, 70, true);
        DayBridge.setHitSlop(v, 8, 4, 6, 2);
        // With these slops the view takes touches on x from 12 to 126 and y from 16 to 72 in the
        // box (20-8, 120+6, 20-4, 70+2); each probe lies one px inside or outside an edge.
        float[][] in = {{13, 40}, {125, 40}, {60, 17}, {60, 71}};
        float[][] out = {{11, 40}, {127, 40}, {60, 15}, {60, 73}};
        for (int i = 0; i < 4; i++) {
            long t = SystemClock.uptimeMillis();
            assertTrue(i + " in", send(box, t, MotionEvent.ACTION_DOWN, in[i][0], in[i][1]));
            // The cancel ends each accepted down, so the next probe starts a fresh gesture.
            send(box, t, MotionEvent.ACTION_CANCEL, 0, 0);
            assertFalse(i + " out", send(box, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, out[i][0], out[i][1]));
        }
        // The first accepted down, 13,40 in the box, is -7,20 in the view: outside its bounds but
        // within the slop.
        assertTrue(dump().startsWith("event 70 kind=11 value=1.0 text=-7.0,20.0,0,0"));

        // Disables of a subtree are counted; while any is left, touches don't reach it.
        DayBridge.setSubtreeEnabled(box, false);
        DayBridge.setSubtreeEnabled(box, false);
        // Two disables and one enable leave one disable counted, so the tap reaches nothing and
        // the view stays disabled until the second enable.
        DayBridge.setSubtreeEnabled(box, true);
        tap(box, 60, 40);
        assertFalse(v.isEnabled());
        assertEquals("", dump());
        DayBridge.setSubtreeEnabled(box, true);
        assertTrue(v.isEnabled());
        // Disabling a view mid-drag ends the drag where the finger last was; after that it takes
        // no touches.
        long t = SystemClock.uptimeMillis();
        send(box, t, MotionEvent.ACTION_DOWN, 60, 40);
        send(box, t, MotionEvent.ACTION_MOVE, 70, 40);
        // The last move was to 70,40 in the box, which is 50,20 in the view and 10,0 from the
        // down; the end line repeats that, and the tap after it logs nothing.
        DayBridge.setEnabled(v, false);
        tap(box, 60, 40);
        assertEquals("event 70 kind=11 value=1.0 text=40.0,20.0,0,0\n"
                + "event 70 kind=11 value=2.0 text=50.0,20.0,10.0,0.0\n"
                + "event 70 kind=11 value=3.0 text=50.0,20.0,10.0,0.0", dump());
        // With no touch in progress, removing a view cancels nothing.
        View p = child(0, 0, 50, 50);
        DayBridge.enableRecognizer(p, 71, 8);
        // Recognizer 71 is on, but no touch is in progress, so removing the view logs nothing.
        DayBridge.removeChild(p);
        assertEquals("", dump());
    }

    @Test
    public void contextMenusFromTheSpecOrTheCore() {
        View c = child(150, 150, 100, 100);
        // The spec has two item lines and a "-" line; the menu ends up with two items, the Paste
        // one disabled and checked.
        DayBridge.setContextMenu(c, "I\t41\t1\t-1\tCopy\n-\nI\t42\t0\t1\tPaste");
        // A tap on it goes on to the box's tap gesture, at the tap point in the box.
        DayBridge.enableGesture(box, 45, false);
        // 162,158 lies inside c, whose frame starts at 150,150, yet the box's tap handler reports
        // it in box coordinates.
        tap(box, 162, 158);
        assertEquals("event 45 kind=11 value=0.0 text=162.0,158.0,0,0", dump());
        long t = SystemClock.uptimeMillis();
        send(c, t, MotionEvent.ACTION_DOWN, 12, 8);
        // Holding 1000 ms opens the popup menu by the up; Robolectric's shadow keeps the last
        // popup shown.
        idle(1000);
        send(c, t, MotionEvent.ACTION_UP, 12, 8);
        Menu items = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(2, items.size());
        assertEquals("Copy", items.getItem(0).getTitle());
        assertFalse(items.getItem(1).isEnabled());
        assertTrue(items.getItem(1).isChecked());
        // Identifier 0 picks Copy, which reports its spec id 41 with kind 13 and an empty text.
        items.performIdentifierAction(Menu.NONE, 0);
        assertEquals("event 41 kind=13 value=0.0 text=", dump());

        // The core's menu function is asked at the point of the long press.
        NativeCore.menus.put(77L, "I\t43\t1\t-1\tShare");
        // The stub core answers menu function 77 with the spec stored above, and logs the call
        // with the long-press point in c's coordinates.
        DayBridge.setContextMenuFn(c, 77);
        t = SystemClock.uptimeMillis();
        send(c, t, MotionEvent.ACTION_DOWN, 30, 20);
        idle(1000);
        send(c, t, MotionEvent.ACTION_UP, 30, 20);
        assertEquals("contextMenu 77 at 30.0,20.0 -> I\t43\t1\t-1\tShare", dump());
        assertEquals("Share", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle());

        // After release the view is neither long-clickable nor left with a click listener.
        DayBridge.releaseContextMenu(c);
        assertFalse(c.isLongClickable());
        assertFalse(c.hasOnClickListeners());
    }
}
