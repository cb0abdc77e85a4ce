/*
 * Each native call of DayBridge is answered from the row, selection, menu and handle state the
 * caller put in NativeCore, not by a native core, and is logged there as one line.
 */
package dev.privovio.day.stub;

import static dev.privovio.day.stub.NativeCore.record;
import static dev.privovio.day.stub.NativeCore.reply;
import static dev.privovio.day.stub.NativeCore.rows;

import android.view.View;
import android.widget.TextView;
import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.ShapeLayout;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of DayBridge (its "Calls into the native core"): each call is
 * answered by {@link NativeCore} from the state its caller gave and recorded there.
 */
@Implements(DayBridge.class)
public class ShadowDayBridge {

    @Implementation
    protected static void nativeOnEvent(long handle, int kind, double value, String text) {
        record("event " + handle + " kind=" + kind + " value=" + value + " text=" + text);
    }

    @Implementation
    protected static boolean nativeHandlesKeys(long handle) {
        return reply("handlesKeys " + handle, NativeCore.keyHandles.contains(handle));
    }

    @Implementation
    protected static boolean nativeHandlesText(long handle) {
        return reply("handlesText " + handle, NativeCore.textHandles.contains(handle));
    }

    @Implementation
    protected static int nativeListLen(long list) {
        return reply("listLen " + list, rows(list).size());
    }

    @Implementation
    protected static void nativeListBind(long list, int row, View cell) {
        record("listBind " + list + " row=" + row + " " + bind(list, row, cell));
    }

    @Implementation
    protected static void nativeListBindPinned(long list, int row, View cell) {
        record("listBindPinned " + list + " row=" + row + " " + bind(list, row, cell));
    }

    /** Puts the row's text into the cell's label, adding the label on the first bind. */
    static String bind(long list, int row, View cell) {
        ShapeLayout layout = (ShapeLayout) cell;
        String text = rows(list).get(row);
        TextView label;
        if (layout.getChildCount() > 0) {
            label = (TextView) layout.getChildAt(0);
        } else {
            label = new TextView(cell.getContext());
            layout.addView(label);
        }
        label.setText(text);
        label.measure(0, 0);
        layout.layoutChild(label, 0, 0, label.getMeasuredWidth(), label.getMeasuredHeight());
        return text;
    }

    @Implementation
    protected static void nativeListRecycle(long list, View cell) {
        record("listRecycle " + list);
    }

    @Implementation
    protected static int nativeListRowKind(long list, int row) {
        return reply("listRowKind " + list + " row=" + row, NativeCore.kind(list, row));
    }

    /** The nearest heading (kind 1) at or above the row, or -1. */
    @Implementation
    protected static int nativeListHeaderOf(long list, int row) {
        int header = row;
        while (header >= 0 && NativeCore.kind(list, header) != 1) header--;
        return reply("listHeaderOf " + list + " row=" + row, header);
    }

    @Implementation
    protected static boolean nativeListIsSelected(long list, int row) {
        return reply("listIsSelected " + list + " row=" + row, NativeCore.selected.contains(rows(list).get(row)));
    }

    @Implementation
    protected static boolean nativeListCanDelete(long list, int row) {
        return reply("listCanDelete " + list + " row=" + row, !NativeCore.fixed.contains(rows(list).get(row)));
    }

    @Implementation
    protected static boolean nativeListCanDrop(long list, int from, int to) {
        List<String> rows = rows(list);
        return reply("listCanDrop " + list + " " + from + "->" + to,
                !NativeCore.fixed.contains(rows.get(from)) && !NativeCore.fixed.contains(rows.get(to)));
    }

    @Implementation
    protected static boolean nativeListDelete(long list, int row) {
        List<String> rows = rows(list);
        boolean done = !NativeCore.fixed.contains(rows.get(row));
        if (done) rows.remove(row);
        return reply("listDelete " + list + " row=" + row, done);
    }

    @Implementation
    protected static boolean nativeListMove(long list, int from, int to) {
        List<String> rows = rows(list);
        boolean done = !NativeCore.fixed.contains(rows.get(from)) && !NativeCore.fixed.contains(rows.get(to));
        if (done) rows.add(to, rows.remove(from));
        return reply("listMove " + list + " " + from + "->" + to, done);
    }

    @Implementation
    protected static void nativeListViewport(long list, int first, int last, int remaining) {
        record("listViewport " + list + " first=" + first + " last=" + last + " remaining=" + remaining);
    }

    @Implementation
    protected static void nativeListReaderScroll(long list) {
        record("listReaderScroll " + list);
    }

    @Implementation
    protected static void nativeDoFrame(long handle, long frameTimeNanos) {
        record("doFrame " + handle + " t=" + frameTimeNanos);
    }

    @Implementation
    protected static void nativeRunPosted(long handle) {
        record("runPosted " + handle);
    }

    @Implementation
    protected static void nativePopoverDismissed(long handle) {
        record("popoverDismissed " + handle);
    }

    @Implementation
    protected static String nativeButtonMenu(long fn) {
        return reply("buttonMenu " + fn, NativeCore.menus.get(fn));
    }

    @Implementation
    protected static String nativeContextMenu(long fn, float x, float y) {
        return reply("contextMenu " + fn + " at " + x + "," + y, NativeCore.menus.get(fn));
    }
}
