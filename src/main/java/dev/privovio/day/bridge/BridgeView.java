package dev.privovio.day.bridge;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Navigation host: a bar (title, back arrow, search field, window toolbar menu) over a stack of
 * pages. The native side adds a page (addChild, which lands in addContent) and then pushes its
 * route; navPop drops the top page. A back press or the bar's back arrow changes nothing here: it
 * reports kind 5 with the number of pushed pages and the top route, and the native side pops.
 */
public class BridgeView extends CoordinatorLayout {
    /** Window toolbar specs applied straight to root views that no BridgeView shows. */
    public static final WindowMenus windowMenus = new WindowMenus();
    /** Cleared with the window state by DayBridge.clearWindowState; nothing here sets it. */
    public static BridgeView cached;

    public final long handle;
    public final AppBarLayout appBar;
    public final MaterialToolbar bar;
    public final EditText search;
    public final FrameLayout pages;
    /** Routes pushed over the root page, oldest first. */
    public final ArrayList<String> routes = new ArrayList<>();
    /** While set, back presses come here even on the root page. */
    public boolean guard;
    /** While set, search edits and focus changes are not reported (the code is making them). */
    public boolean quiet;
    /** The root view whose window toolbar this bar shows (set by DayBridge). */
    public WeakReference<View> toolbarRoot;
    public HostFragment fragment;
    public final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override public void handleOnBackPressed() { reportBack(); }
    };

    public BridgeView(Context context, long handle, String title, boolean compact, float elevation) {
        super(context);
        this.handle = handle;
        appBar = new AppBarLayout(context);
        appBar.setStateListAnimator(null);
        appBar.setElevation(elevation);
        bar = new MaterialToolbar(context);
        bar.setTitle(title);
        bar.setNavigationOnClickListener(v -> reportBack());
        search = new EditText(context);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setVisibility(GONE);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable text) {
                if (!quiet) DayBridge.nativeOnEvent(handle, 1, 0.0, text.toString());
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        search.setOnFocusChangeListener((v, hasFocus) -> {
            if (!quiet) DayBridge.nativeOnEvent(handle, 16, hasFocus ? 1.0 : 0.0, null);
        });
        search.setOnEditorActionListener((v, actionId, event) -> {
            DayBridge.nativeOnEvent(handle, 17, 0.0, null);
            return false;
        });
        bar.addView(search, new Toolbar.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        AppBarLayout.LayoutParams barParams = new AppBarLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A compact bar stays; a full one scrolls away with the page content and comes back on
        // any scroll towards the top. (The params scroll by default.)
        barParams.setScrollFlags(compact ? AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                : AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        appBar.addView(bar, barParams);
        addView(appBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pages = new FrameLayout(context);
        LayoutParams pageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pageParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
        addView(pages, pageParams);
    }

    /** Adds a page (or other content) on top of the stack, filling the area below the bar. */
    public void addContent(View child) {
        pages.addView(child, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Records the route of the page added last and shows that page, sliding it in when animated. */
    public void pushPage(String route, boolean animated) {
        routes.add(route);
        View top = pages.getChildAt(pages.getChildCount() - 1);
        if (top != null && animated && !DayBridge.isMotionReduced()) {
            // The page comes in from the end edge; the one below hides once it is covered.
            int width = pages.getWidth();
            top.setTranslationX(getLayoutDirection() == LAYOUT_DIRECTION_RTL ? -width : width);
            top.animate().translationX(0).withEndAction(this::showTop);
        } else {
            showTop();
        }
        updateBack();
    }

    /** Drops the top route and its page (unless the native side removed the page already). */
    public void popPage() {
        if (routes.isEmpty()) return;
        routes.remove(routes.size() - 1);
        if (pages.getChildCount() > routes.size() + 1) {
            View top = pages.getChildAt(pages.getChildCount() - 1);
            top.animate().cancel();
            pages.removeView(top);
        }
        showTop();
        updateBack();
    }

    /** Only the top page is shown; the ones below keep their size but take no touches. */
    public void showTop() {
        int last = pages.getChildCount() - 1;
        for (int i = 0; i <= last; i++) {
            View page = pages.getChildAt(i);
            page.setTranslationX(0);
            page.setVisibility(i == last ? VISIBLE : INVISIBLE);
        }
    }

    public void setGuard(boolean enabled) {
        guard = enabled;
        updateBack();
    }

    public void setNavTitle(String title) {
        bar.setTitle(title);
    }

    /** A list below scrolled to its top edge: the bar comes fully back, animated or at once. */
    public void setEdgeScrollAnimated(boolean animated) {
        appBar.setExpanded(true, animated);
    }

    /** Kind 0 means no search; any other kind shows the field while active. Sets no events off. */
    public void configureSearch(long kind, String text, String placeholder, boolean focused, boolean active) {
        quiet = true;
        search.setVisibility(kind != 0 && active ? VISIBLE : GONE);
        quiet = false;
        search.setHint(placeholder);
        setSearchText(text);
        if (focused != search.hasFocus()) {
            quiet = true;
            DayBridge.focusView(search, focused);
            quiet = false;
        }
    }

    /** Sets the search text without reporting it; the same text leaves the cursor alone. */
    public void setSearchText(String text) {
        if (text.equals(search.getText().toString())) return;
        quiet = true;
        search.setText(text);
        search.setSelection(text.length());
        quiet = false;
    }

    public void focusSearchField() {
        quiet = true;
        DayBridge.focusView(search, true);
        quiet = false;
    }

    /** Shows the window toolbar spec (DayBridge.populateMenu rows) in the bar's menu. */
    public void setWindowToolbar(String spec) {
        bar.getMenu().clear();
        DayBridge.populateMenu(bar.getMenu(), spec);
    }

    /** True while shown with a page pushed or the guard on: back presses then come here. */
    public boolean isActive() {
        return isShown() && (guard || !routes.isEmpty());
    }

    public void reportBack() {
        DayBridge.nativeOnEvent(handle, 5, routes.size(), routes.isEmpty() ? null : routes.get(routes.size() - 1));
    }

    /** The back callback follows isActive; the bar has a back arrow while a page is pushed. */
    public void updateBack() {
        back.setEnabled(isActive());
        if (routes.isEmpty()) bar.setNavigationIcon(null);
        else bar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        updateBack();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        DayBridge.attachWindowToolbar(this);
        if (getContext() instanceof FragmentActivity activity) {
            fragment = new HostFragment();
            fragment.owner = this;
            activity.getSupportFragmentManager().beginTransaction().add(fragment, null).commitNowAllowingStateLoss();
        }
        updateBack();
    }

    @Override
    public void onDetachedFromWindow() {
        DayBridge.detachWindowToolbar(this);
        if (fragment != null) {
            FragmentManager fragments = ((FragmentActivity) getContext()).getSupportFragmentManager();
            // Once the activity is destroyed its fragments are gone already.
            if (!fragments.isDestroyed()) fragments.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            fragment.owner = null;
            fragment = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Headless fragment that holds its owner's back callback while the activity is started. One
     * the FragmentManager restores after a restart has no owner; clearWindowState drops it.
     */
    public static class HostFragment extends Fragment {
        public BridgeView owner;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);
            if (owner != null) requireActivity().getOnBackPressedDispatcher().addCallback(this, owner.back);
        }
    }

    /** Menus of the root views' activities, filled from window toolbar specs. */
    public static final class WindowMenus {
        /** The menu provider installed for each root view. */
        public final WeakHashMap<View, MenuProvider> applied = new WeakHashMap<>();

        /** Shows the spec's items in the activity menu of the root's context. */
        public void apply(View root, String spec) {
            clear(root);
            if (!(root.getContext() instanceof MenuHost host)) return;
            MenuProvider provider = new MenuProvider() {
                @Override public void onCreateMenu(Menu menu, MenuInflater inflater) { DayBridge.populateMenu(menu, spec); }
                // The items report their clicks themselves (populateMenu).
                @Override public boolean onMenuItemSelected(MenuItem item) { return false; }
            };
            applied.put(root, provider);
            host.addMenuProvider(provider);
        }

        /** Takes out what apply installed for the root. */
        public void clear(View root) {
            MenuProvider provider = applied.remove(root);
            if (provider != null && root.getContext() instanceof MenuHost host) host.removeMenuProvider(provider);
        }
    }
}
