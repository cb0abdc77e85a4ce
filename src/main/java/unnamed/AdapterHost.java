package unnamed;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import dev.privovio.day.bridge.DayBridge;

/**
 * Nav suite: a side column (title, search field, row menu) beside the suite's items, of which only
 * the selected one shows. Each item sits in a frame of its own (child 1 on; child 0 is the side
 * column). Choosing row i shows item i and reports kind 4 with i; search edits report kind 1.
 */
public class AdapterHost extends NavHostLayout {
    public final long handle;
    /** 1 is the drawer style, which lists the drawer rows; any other lists the sidebar rows. */
    public final int style;
    public final LinearLayout side;
    public final TextView title;
    public final EditText search;
    public final DayBridge.ContainerView rows;
    public int selected;

    public AdapterHost(Context context, long handle, int style) {
        super(context);
        this.handle = handle;
        this.style = style;
        setOrientation(HORIZONTAL);
        side = new LinearLayout(context);
        side.setOrientation(VERTICAL);
        title = new TextView(context);
        title.setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_TitleLarge);
        title.setVisibility(GONE);
        search = new EditText(context);
        search.setSingleLine(true);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable text) { DayBridge.nativeOnEvent(handle, 1, 0.0, text.toString()); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        rows = new DayBridge.ContainerView(context);
        rows.setNavigationItemSelectedListener(item -> {
            int index = item.getItemId() - 0x01000000;
            selectSuite(index);
            DayBridge.nativeOnEvent(handle, 4, index, null);
            return true;
        });
        menu = rows;
        side.addView(title);
        side.addView(search);
        side.addView(rows, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
        addView(side, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Adds an item after the others, in a frame of its own; it shows only when selected. */
    public void add(View child) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.setVisibility(getChildCount() - 1 == selected ? VISIBLE : GONE);
        addView(frame, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /** Adds an item taken from another parent. */
    public void addAdopted(View child) {
        if (child.getParent() instanceof ViewGroup parent) parent.removeView(child);
        add(child);
    }

    /** Drops the item and its frame. */
    public void removeItem(View child) {
        ViewGroup frame = (ViewGroup) child.getParent();
        frame.removeView(child);
        removeView(frame);
        selectSuite(selected);
    }

    /** The title above the rows shows only when titled. */
    public void showChrome(boolean titled) {
        title.setVisibility(titled ? VISIBLE : GONE);
    }

    /** Shows or hides the side column, with its title and the search field's placeholder. */
    public void showSuite(String title, String placeholder, boolean show) {
        this.title.setText(title);
        search.setHint(placeholder);
        side.setVisibility(show ? VISIBLE : GONE);
    }

    /** Gives the items keys, in item order (separated by U+001F), for setOrder. */
    public void setTabKeys(String keys) {
        String[] k = keys.split("\u001f", -1);
        for (int i = 0; i < k.length && i + 1 < getChildCount(); i++) getChildAt(i + 1).setTag(k[i]);
    }

    /** Puts the items with the given keys (separated by U+001F) first, in that order; the shown
     *  item stays selected. */
    public void setOrder(String key) {
        View shown = selected >= 0 && selected + 1 < getChildCount() ? getChildAt(selected + 1) : null;
        int at = 1;
        for (String k : key.split("\u001f", -1)) {
            for (int i = at; i < getChildCount(); i++) {
                View frame = getChildAt(i);
                if (k.equals(frame.getTag())) {
                    removeViewAt(i);
                    addView(frame, at++);
                    break;
                }
            }
        }
        if (shown != null) selectSuite(indexOfChild(shown) - 1);
    }

    /**
     * Fills the row menu (DayBridge.populateNavMenu: labels separated by U+001F, topLevel as the
     * header over them) and selects a row.
     */
    public void setSuiteRows(String drawerRows, String sidebarRows, String topLevel, long selected) {
        DayBridge.populateNavMenu(rows, style == 1 ? drawerRows : sidebarRows, String.valueOf(selected), topLevel);
        selectSuite((int) selected);
    }

    /** Shows item index alone and checks its row; a negative index shows none. */
    public void selectSuite(int index) {
        selected = index;
        for (int i = 1; i < getChildCount(); i++) getChildAt(i).setVisibility(i - 1 == index ? VISIBLE : GONE);
        DayBridge.setNavMenuSelected(rows, index);
    }
}
