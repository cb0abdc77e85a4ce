package dev.privovio.day.bridge;

import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree list made by DayBridge.makeTree: text rows from a spec, root rows as expandable groups and
 * their direct children as child rows. Rows are numbered in spec order; a selectable tree shows
 * the native selection of each row (nativeListIsSelected) and reports a row tap as kind 4 with
 * the row number.
 */
public class TreeListView extends ExpandableListView {
    public final long handle;
    public final int rowHeight;
    public final boolean rowSelectable;
    /** Row ids, by row number. */
    public final List<Long> groupIds = new ArrayList<>();
    /** Row texts, by row number. */
    public final List<String> texts = new ArrayList<>();
    /** Row numbers of the root rows, in order; the i-th is the view's group i. */
    public final List<Integer> rootGroups = new ArrayList<>();
    /** Row numbers of each row's direct children; every row has an entry, maybe empty. */
    public final Map<Integer, ArrayList<Integer>> childrenByGroup = new HashMap<>();
    public final int groupPadding, childPadding;

    public final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override public int getGroupCount() { return rootGroups.size(); }
        @Override public int getChildrenCount(int group) { return childrenByGroup.get(rootGroups.get(group)).size(); }
        @Override public Object getGroup(int group) { return rootGroups.get(group); }
        @Override public Object getChild(int group, int child) { return childrenByGroup.get(rootGroups.get(group)).get(child); }
        @Override public long getGroupId(int group) { return groupIds.get(rootGroups.get(group)); }
        @Override public long getChildId(int group, int child) { return groupIds.get((Integer) getChild(group, child)); }
        // Ids are the rows' own ids, so the expanded groups are kept across a reload.
        @Override public boolean hasStableIds() { return true; }
        @Override public boolean isChildSelectable(int group, int child) { return rowSelectable; }
        @Override public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            return rowView(rootGroups.get(group), groupPadding, convertView);
        }
        @Override public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            return rowView((Integer) getChild(group, child), childPadding, convertView);
        }
    };

    public TreeListView(long handle, int rowHeight, boolean rowSelectable) {
        super(DayRuntime.ctx);
        this.handle = handle;
        this.rowHeight = rowHeight;
        this.rowSelectable = rowSelectable;
        // Text starts where the theme puts group and child text, clear of the group indicator.
        TypedArray a = getContext().obtainStyledAttributes(new int[]{
                android.R.attr.expandableListPreferredItemPaddingLeft,
                android.R.attr.expandableListPreferredChildPaddingLeft});
        groupPadding = a.getDimensionPixelSize(0, 0);
        childPadding = a.getDimensionPixelSize(1, 0);
        a.recycle();
        setAdapter(adapter);
        // A group tap still opens or closes the group.
        setOnGroupClickListener((parent, v, group, id) -> {
            if (rowSelectable) DayBridge.nativeOnEvent(handle, 4, rootGroups.get(group), "");
            return false;
        });
        // Child taps arrive only when isChildSelectable, that is in a selectable tree.
        setOnChildClickListener((parent, v, group, child, id) -> {
            DayBridge.nativeOnEvent(handle, 4, (Integer) adapter.getChild(group, child), "");
            return true;
        });
    }

    public final View rowView(int row, int padding, View convertView) {
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(getContext());
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setSingleLine(true);
            // Group and child rows are recycled apart, so a view keeps the padding it got here.
            tv.setPaddingRelative(padding, 0, 0, 0);
            if (rowSelectable) DayBridge.setSelectableForeground(tv, true);
        }
        tv.setText(texts.get(row));
        if (rowSelectable) DayBridge.applyActivation(tv, DayBridge.nativeListIsSelected(handle, row));
        return tv;
    }

    /**
     * Replaces the rows. The spec has one row a line, fields split by tabs: depth, id, text. A
     * row of depth 0 is a root; a deeper row is a child of the last row before it one level up.
     * Only roots and their direct children are shown.
     */
    public void setRows(String spec) {
        groupIds.clear();
        texts.clear();
        rootGroups.clear();
        childrenByGroup.clear();
        // path holds the row numbers of the last row seen at each depth.
        ArrayList<Integer> path = new ArrayList<>();
        for (String line : spec.isEmpty() ? new String[0] : spec.split("\n")) {
            String[] f = line.split("\t", 3);
            int depth = Integer.parseInt(f[0]);
            int row = groupIds.size();
            groupIds.add(Long.parseLong(f[1]));
            texts.add(f.length > 2 ? f[2] : "");
            childrenByGroup.put(row, new ArrayList<>());
            while (path.size() > Math.max(0, depth)) path.remove(path.size() - 1);
            if (path.isEmpty()) rootGroups.add(row);
            else childrenByGroup.get(path.get(path.size() - 1)).add(row);
            path.add(row);
        }
        adapter.notifyDataSetChanged();
    }

    /** Opens or closes the root group with this id; other ids are ignored. */
    public void setGroupExpanded(long id, boolean expanded) {
        for (int group = 0; group < rootGroups.size(); group++) {
            if (groupIds.get(rootGroups.get(group)) != id) continue;
            if (expanded) expandGroup(group);
            else collapseGroup(group);
            return;
        }
    }
}
