/*
 * Tests the bridge's RecyclerView lists (DayListView) and expandable trees (TreeListView), whose
 * rows the stub core serves from a text list per handle. rows stores that list in
 * NativeCore.listRows and hands it back, so a test edits the core's rows directly. The test then
 * calls listSplice, listReload or treeReload to bring the view up to date. mount frames a view at
 * 200x200, and with the 40 given to makeList and makeTree five rows fit. touch builds events with
 * explicit down and event times, so drags, long presses and swipes have set timings, and events
 * filters the core's log by prefix.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import dev.privovio.day.bridge.DayBridge.DayListView;
import dev.privovio.day.stub.NativeCore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10: native-backed lists; J11: tree lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    DayActivity activity;

    @Before
    public void start() {
        // The stub's state is static and shared by all tests, so it is reset before each activity
        // is built.
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
    }

    /** The rows the core holds for a list handle. */
    static List<String> rows(long handle, String... texts) {
        // The rows are copied into an ArrayList because Arrays.asList has a fixed size and tests
        // add, insert and remove rows; the same object goes into the map, so those edits are what
        // the core serves.
        List<String> rows = new ArrayList<>(Arrays.asList(texts));
        NativeCore.listRows.put(handle, rows);
        return rows;
    }

    static List<String> numbered(long handle, int n) {
        List<String> rows = rows(handle);
        for (int i = 0; i < n; i++) rows.add("Row " + i);
        return rows;
    }

    View mount(View view) {
        DayBridge.addChild(activity.root, view);
        DayBridge.setFrame(view, 0, 0, 200, 200, null, null);
        // idle(0) runs the posted layout, so cells exist before the caller reads them.
        idle(0);
        return view;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String events(String prefix) {
        return NativeCore.events.stream().filter(e -> e.startsWith(prefix)).collect(Collectors.joining("\n"));
    }

    /** The texts of the cells shown, top to bottom. */
    static String shown(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            // A cell is either the TextView itself or a group whose first child is the TextView;
            // String.valueOf turns its CharSequence into text.
            texts.add(String.valueOf(((TextView) (cell instanceof TextView ? cell : ((ViewGroup) cell).getChildAt(0))).getText()));
        }
        return String.join(",", texts);
    }

    static void touch(View v, long down, long t, int action, float x, float y) {
        // Makes a single-pointer event at x,y with meta state 0; passing down and t lets callers
        // space events in time without waiting.
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, y, 0));
    }

    static void tap(View v, float y) {
        long down = SystemClock.uptimeMillis();
        touch(v, down, down, MotionEvent.ACTION_DOWN, 100, y);
        // The up comes 50 ms after the down, and idle(500) then runs whatever the tap posted
        // before the caller checks.
        touch(v, down, down + 50, MotionEvent.ACTION_UP, 100, y);
        idle(500);
    }

    @Test
    public void bindsRowsReportsTheViewportAndClicks() {
        List<String> rows = numbered(9L, 30);
        DayListView list = (DayListView) DayBridge.makeList(9L, 40, true, false, false, null);
        DayBridge.listConfigure(list, true, false, false);
        DayBridge.listReload(list);
        mount(list);
        assertEquals("Row 0,Row 1,Row 2,Row 3,Row 4", shown(list));
        // The core logs the bind of row 4, the last of the five rows that fit in 200 px.
        assertTrue(NativeCore.events.contains("listBind 9 row=4 Row 4"));
        assertTrue(events("listViewport").startsWith("listViewport 9 first=0 last=4 remaining="));

        NativeCore.events.clear();
        list.getChildAt(2).performClick();
        // One click on the third cell reports row 2 twice, first with kind 4 and then with kind
        // 31.
        assertEquals("event 9 kind=4 value=2.0 text=\nevent 9 kind=31 value=2.0 text=", events("event"));
        NativeCore.selected.add("Row 1");
        // listPaintSelection asks the core which rows are selected; only the cell of "Row 1" ends
        // up activated.
        DayBridge.listPaintSelection(list, 9L);
        assertTrue(list.getChildAt(1).isActivated());
        assertFalse(list.getChildAt(2).isActivated());

        // An insert at the top of a list scrolled to the top shows the new row first.
        rows.add(0, "New");
        // Splice ops come in threes; as the splice test below shows, a first value of 0 inserts, 1
        // removes and 2 changes, followed by start and count, so this op inserts one row at 0.
        DayBridge.listSplice(list, new int[] {0, 0, 1});
        idle(0);
        assertEquals("New,Row 0,Row 1,Row 2,Row 3", shown(list));

        NativeCore.events.clear();
        DayBridge.listScroll(list, 21, 2, false);
        idle(100);
        // The viewport counts adapter positions, which include "New": Row 18 is position 19 and
        // Row 22 is 23.
        assertEquals("Row 18,Row 19,Row 20,Row 21,Row 22", shown(list));
        assertEquals("listViewport 9 first=19 last=23 remaining=", events("listViewport").replaceAll("remaining=.*", "remaining="));

        // In sections (reader) mode a user drag is reported once; a jump the core asks for is not.
        DayBridge.listSetSections(list, true);
        NativeCore.events.clear();
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, 100, 150);
        // Ten moves of 10 px each drag the list up by 100 px over 200 ms before the up.
        for (int y = 140; y >= 50; y -= 10) touch(list, down, down + 200 - y, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, down, down + 600, MotionEvent.ACTION_UP, 100, 50);
        // The core's own jump back to row 0 adds no reader-scroll line, and it brings the first
        // rows back.
        DayBridge.listScrollToRow(list, 0);
        idle(1000);
        assertEquals("listReaderScroll 9", events("listReader"));
        assertEquals("New,Row 0,Row 1,Row 2,Row 3", shown(list));
    }

    @Test
    public void pinsTheSectionHeader() {
        List<String> rows = rows(10L, "Head A");
        // Twenty rows: Head A at 0, a1 to a9, Head B at 10 and b1 to b9; rowKinds marks both heads
        // as kind 1, and their cells become accessibility headings.
        for (int i = 1; i < 10; i++) rows.add("a" + i);
        rows.add("Head B");
        for (int i = 1; i < 10; i++) rows.add("b" + i);
        NativeCore.rowKinds.put("Head A", 1);
        NativeCore.rowKinds.put("Head B", 1);
        DayListView list = (DayListView) DayBridge.makeList(10L, 40, false, false, false, null);
        DayBridge.listConfigure(list, false, true, true);
        DayBridge.listReload(list);
        mount(list);
        assertTrue(list.getChildAt(0).isAccessibilityHeading());
        assertFalse(list.getChildAt(1).isAccessibilityHeading());
        // While the header row shows in full, nothing is pinned.
        assertNull(DayBridge.listPinnedCell(list));

        // After 375 px the first visible row is 9 (360 to 400), so Head A is pinned, and Head B's
        // top sits at 400-375 = 25 px; the 40 px pinned cell overlaps it by 15.
        list.scrollBy(0, 375);
        View pinned = DayBridge.listPinnedCell(list);
        assertEquals(View.VISIBLE, pinned.getVisibility());
        assertEquals("Head A", ((TextView) ((ViewGroup) pinned).getChildAt(0)).getText().toString());
        assertEquals("listBindPinned 10 row=0 Head A", events("listBindPinned"));
        // Kind 12 reports the first visible row, 0 from mount and 9 after the scroll.
        assertEquals("event 10 kind=12 value=0.0 text=day-list-first-visible\n"
                + "event 10 kind=12 value=9.0 text=day-list-first-visible", events("event"));
        // The next header, arriving at 25 px, pushes the pinned one up by 15.
        assertEquals(-15f, pinned.getTranslationY(), 0f);

        // Another 30 px puts Head B at 400-405 = -5, past the top, so it becomes the pinned header
        // with no offset.
        list.scrollBy(0, 30);
        assertEquals(0f, pinned.getTranslationY(), 0f);
        assertTrue(events("listBindPinned").endsWith("listBindPinned 10 row=10 Head B"));
    }

    @Test
    public void swipeDeletesAndLongPressDragMoves() {
        List<String> rows = numbered(11L, 8);
        NativeCore.fixed.add("Row 1");
        NativeCore.fixed.add("Row 4");
        DayListView list = (DayListView) mount(DayBridge.makeList(11L, 40, false, true, true, "Delete"));
        // The swipe at y=20 crosses row 0; the core allows the delete, and the row goes.
        swipe(list, 20);
        assertEquals("Row 1,Row 2,Row 3,Row 4,Row 5", shown(list));
        assertTrue(NativeCore.events.contains("listDelete 11 row=0 -> true"));
        // A row the core keeps can't be swiped away.
        swipe(list, 20);
        // Row 1, listed in NativeCore.fixed, is now row 0, so the second swipe left it and logged
        // no second listDelete.
        assertEquals("Row 1,Row 2,Row 3,Row 4,Row 5", shown(list));
        assertEquals("listDelete 11 row=0 -> true", events("listDelete"));

        // Row 2 is held, then dragged down over Row 3, then over Row 4, which takes no drop.
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, 100, 60);
        // y=60 is row 1 (Row 2), and holding it 1000 ms starts a drag.
        idle(1000);
        // The moves step down to 150, through row 2 (80 to 120) into row 3 (120 to 160); the core
        // refuses 1->3 because Row 4 is fixed, so Row 2 stops after Row 3.
        for (int y = 65; y <= 150; y += 5) touch(list, down, down + y, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, down, down + 200, MotionEvent.ACTION_UP, 100, 150);
        idle(1000);
        assertEquals(Arrays.asList("Row 1", "Row 3", "Row 2", "Row 4", "Row 5", "Row 6", "Row 7"), rows);
        assertEquals("Row 1,Row 3,Row 2,Row 4,Row 5", shown(list));
        assertTrue(NativeCore.events.contains("listCanDrop 11 1->3 -> false"));
    }

    /** A finger swiped from right to left across the row at y. */
    static void swipe(View list, float y) {
        long down = SystemClock.uptimeMillis();
        touch(list, down, down, MotionEvent.ACTION_DOWN, 190, y);
        // Moves run from 180 to 0 in 20 px steps with rising times (down+200-x), and the up comes
        // at 300 ms; idle(2000) then lets the swipe finish.
        for (int x = 180; x >= 0; x -= 20) touch(list, down, down + 200 - x, MotionEvent.ACTION_MOVE, x, y);
        touch(list, down, down + 300, MotionEvent.ACTION_UP, 0, y);
        idle(2000);
    }

    @Test
    public void spliceChecksItsOpsAgainstTheRows() {
        List<String> rows = numbered(12L, 5);
        DayListView list = (DayListView) mount(DayBridge.makeList(12L, 40, false, false, false, null));
        List<String> told = new ArrayList<>();
        // The observer records what the adapter is told, so the test can tell a full reload from
        // range notices.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told.add("reload"); }
            @Override public void onItemRangeChanged(int start, int count) { told.add("change " + start + "+" + count); }
            @Override public void onItemRangeInserted(int start, int count) { told.add("insert " + start + "+" + count); }
            @Override public void onItemRangeRemoved(int start, int count) { told.add("remove " + start + "+" + count); }
        });
        // Before any reload the rows the adapter knows are unknown.
        DayBridge.listSplice(list, new int[] {2, 0, 1});
        // A change must end inside the rows.
        DayBridge.listSplice(list, new int[] {2, 3, 3});
        // The first op met no known row count, as nothing had been reloaded, and reloaded; {2,3,3}
        // would change rows 3 to 5, past the five rows, and reloaded; this change fits and goes
        // through as a range.
        DayBridge.listSplice(list, new int[] {2, 3, 2});
        rows.remove(0);
        rows.add("Row 5");
        rows.add("Row 6");
        // Remove one at 0, then insert two at 4, leaving six rows, as the core now holds.
        DayBridge.listSplice(list, new int[] {1, 0, 1, 0, 4, 2});
        // Ops that don't end at the core's row count reload.
        DayBridge.listSplice(list, new int[] {0, 0, 1});
        // The insert just before would leave seven rows against the core's six and reloads, and
        // this op reloads too.
        DayBridge.listSplice(list, new int[] {5, 0, 1});
        idle(0);
        assertEquals(Arrays.asList("reload", "reload", "change 3+2", "remove 0+1", "insert 4+2", "reload", "reload"), told);
        // After the reload the core holds Row 1 to Row 6, and five of them fit.
        assertEquals("Row 1,Row 2,Row 3,Row 4,Row 5", shown(list));
    }

    @Test
    public void treeShowsGroupsFromTheSpecAndReportsTaps() {
        rows(13L, "Fruits", "Apple", "Pear", "Seed", "Veg", "Kale");
        // Each spec line holds depth, id and text; the ids are what treeExpand and treeReveal
        // take.
        String spec = "0\t1\tFruits\n1\t2\tApple\n1\t3\tPear\n2\t4\tSeed\n0\t5\tVeg\n1\t6\tKale";
        TreeListView tree = (TreeListView) DayBridge.makeTree(13L, 40, true);
        DayBridge.treeReload(tree, spec);
        mount(tree);
        // Only depth-0 rows show until a group is opened.
        assertEquals("Fruits,Veg", shown(tree));
        DayBridge.treeExpand(tree, 1L, true);
        idle(0);
        // Deeper rows than a root's children are not shown.
        assertEquals("Fruits,Apple,Pear,Veg", shown(tree));

        NativeCore.events.clear();
        // A tap on a child reports its row; one on a group reports it and opens it.
        tap(tree, 100);
        // The first tap, at y=100, hits the third shown row, Pear, and this one, at y=140, hits
        // Veg; each reports its index in the core's rows, Pear 2 and Veg 4, since the hidden Seed
        // counts too.
        tap(tree, 140);
        assertEquals("event 13 kind=4 value=2.0 text=\nevent 13 kind=4 value=4.0 text=", events("event"));
        assertEquals("Fruits,Apple,Pear,Veg,Kale", shown(tree));

        NativeCore.selected.add("Pear");
        DayBridge.treeSelection(tree);
        idle(0);
        // The activated cell is the third one shown, Pear.
        assertTrue(tree.getChildAt(2).isActivated());
        // Rows keep their ids, so a reload keeps the groups open.
        DayBridge.treeReload(tree, spec.replace("Apple", "Plum"));
        idle(0);
        assertEquals("Fruits,Plum,Pear,Veg,Kale", shown(tree));
        DayBridge.treeExpand(tree, 5L, false);
        // Veg is closed and then Kale, id 6, is revealed; that selects Kale and opens Veg again,
        // group position 1.
        DayBridge.treeReveal(tree, 6L);
        idle(0);
        assertEquals(6L, tree.getSelectedId());
        assertTrue(tree.isGroupExpanded(1));
    }
}
