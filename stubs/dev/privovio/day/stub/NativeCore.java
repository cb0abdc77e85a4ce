package dev.privovio.day.stub;

import dev.privovio.day.bridge.BridgeRootView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Stands in for the native Day core, which can't be had here. The shadows in this package route
 * the bridge's native calls to it; it answers from the state its caller gives it and records
 * each call and reply as one text line, in order.
 */
public final class NativeCore {

    /** One line per native call or reply, in order. */
    public static final List<String> events = new ArrayList<>();
    /** Rows of each list by list handle; deletes and moves change them. */
    public static final Map<Long, List<String>> listRows = new HashMap<>();
    /** Kind of a row by its text: 0 data (the default), 1 heading, 2 other non-focusable. */
    public static final Map<String, Integer> rowKinds = new HashMap<>();
    /** Selected rows, by text. */
    public static final Set<String> selected = new HashSet<>();
    /** Rows that can't be deleted, moved or dropped on, by text. */
    public static final Set<String> fixed = new HashSet<>();
    /** Menu specs of button and context menus by function id. */
    public static final Map<Long, String> menus = new HashMap<>();
    /** Handles of the surfaces that take keys, and of those that take text. */
    public static final Set<Long> keyHandles = new HashSet<>();
    public static final Set<Long> textHandles = new HashSet<>();
    /** What the core mounts into the activity's root when its services start. */
    public static Consumer<BridgeRootView> mount;

    public static void record(String line) {
        events.add(line);
    }

    /** Records a call with its answer and returns the answer. */
    public static <T> T reply(String call, T answer) {
        record(call + " -> " + answer);
        return answer;
    }

    public static String dump() {
        return String.join("\n", events);
    }

    /** Drops all events and state. */
    public static void reset() {
        events.clear();
        listRows.clear();
        rowKinds.clear();
        selected.clear();
        fixed.clear();
        menus.clear();
        keyHandles.clear();
        textHandles.clear();
        mount = null;
    }

    public static List<String> rows(long list) {
        return listRows.getOrDefault(list, new ArrayList<>());
    }

    public static int kind(long list, int row) {
        return rowKinds.getOrDefault(rows(list).get(row), 0);
    }
}
