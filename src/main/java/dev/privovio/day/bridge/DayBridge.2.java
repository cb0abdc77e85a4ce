package dev.privovio.day.bridge;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.internal.NavigationMenuItemView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.InsetsType;
import unnamed.DayHostView;
import unnamed.SystemBarsController;
import unnamed.FragmentHost;
import unnamed.WindowBars;
import unnamed.NavMenuView;
import unnamed.ThemeColors;
import unnamed.FragmentTransactionHost;
import unnamed.DrawerNavigator;
import unnamed.FragmentActivityHost;
import unnamed.ColorLookup;
import unnamed.ViewInsets;
import unnamed.AdapterHost;

public final class DayBridge extends DayRuntime {

    public static boolean darkMode;
    public static boolean hideSystemBars;
    public static final Map frameCallbacks = new HashMap();
    public static final WeakHashMap iconOnlyButtons = new WeakHashMap();
    public static final WeakHashMap contentObservers = new WeakHashMap();
    public static final WeakHashMap touchStates = new WeakHashMap();
    public static final Set gestureViews = Collections.newSetFromMap(new WeakHashMap());
    public static final WeakHashMap gestureStates = new WeakHashMap();
    public static final WeakHashMap clickables = new WeakHashMap();
    public static final WeakHashMap sizedViews = new WeakHashMap();
    public static final WeakHashMap toolbarOwners = new WeakHashMap();

    public static final class BridgedContextMenu {
        public final MenuSpec spec;
        public PopupMenu menu;
        public float anchorX;
        public float anchorY;
        public BridgedContextMenu(MenuSpec spec) {
            this.spec = spec;
        }
    }

    public static final Set activeIds = new HashSet();
    public static final Set adoptedViews = Collections.newSetFromMap(new WeakHashMap());
    public static String primaryPointerType;
    public static int requestBase = 3495;
    public static final HashMap pendingPickerTargets = new HashMap();
    public static final HashMap pendingPickerTags = new HashMap();
    public static final HashMap pendingCallbacks = new HashMap();
    public static final ConcurrentHashMap bitmaps = new ConcurrentHashMap();
    public static final Set pendingFocusViews = Collections.newSetFromMap(new WeakHashMap());
    public static final WeakHashMap a11yInfos = new WeakHashMap();
    public static final Map hasLabel = new WeakHashMap();
    public static final Map popovers = new IdentityHashMap();

    public static final Map accessibilityLabels = new WeakHashMap();
    public static final Set attachedViews = Collections.newSetFromMap(new WeakHashMap());
    public static String appMenuText = null;
    public static volatile boolean eventsEnabled = false;
    public static final WeakHashMap fontFallbacks = new WeakHashMap();
    public static final Set dirtyViews2 = Collections.newSetFromMap(new WeakHashMap());

    public static final class GestureState {
        public final int[] location = new int[2];
        public final SparseArray pointerStates = new SparseArray();
        public GestureDetector detector;
        public GestureListener listener;
        public VelocityTracker velocityTracker;
        public boolean clickEnabled, longPressEnabled, doubleTapEnabled, attachWatch;
        public boolean consumed, armed, scrolling, dragging, cancelled, capturing;
        public int pointerCount;
        public float lastX, lastY, downX, downY, dragStartX, dragStartY;
        public long downTime, lastDownTime, lastEventTime;
        public long lastMoveTime;
        public long downTime2, flingEventId, doubleTapEventId;
        public boolean consumed2, armed2, doubleTapFired;
    }

    public static final class TextFieldState {
        public int count;
        public int height;
        public int defaultInputType;
        public boolean applied;
        public boolean checked;
        public boolean checked2;
        public boolean suppressEvents;

        public TextFieldState() {
        }
    }

    public static final class ContainerView extends NavMenuView {
        public DrawerNavigator drawerHost;
        public ViewGroup headerView;

        public ContainerView(Context context) {
            super(context);
        }
    }

    public static int systemBarMode(Activity activity, long pageId) {
        // Pages not in activeIds always report 0. Otherwise the result is 3 only when root insets
        // exist and the secondary bars are not visible.
        if (!activeIds.contains(pageId)) return 0;

        InsetsType decor = ViewInsets.rootInsets(activity.getWindow().getDecorView());
        if (decor == null) return 0;
        if (decor.isVisible(InsetsType.Mask.secondaryBars())) return 0;
        return 3;
    }

    public static void notifyHoverExit() {
        if (eventsEnabled) nativeOnEvent(0, 25, 0, "");
    }

    public static String mimeTypeFromExtension(String extension) {
        // MimeTypeMap keys are lowercase, so "PNG" would otherwise miss. Unknown extensions fall
        // back to application/octet-stream.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    public static void moveWindowToolbar(View view) {
        try {
            // inside another bridge view: nothing to move
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
                if (parent instanceof BridgeView) return;

            View root = findRootDayView(view);
            if (root == null) return;
            BridgeView nowOwner = findBridgeView(view);
            BridgeView priorOwner = getBridgeView(root);
            if (nowOwner != null && nowOwner == priorOwner) return;

            // The previous owner is cleared before the new one takes over, so the root's spec is
            // never shown by two views.
            if (priorOwner != null) {
                priorOwner.setWindowToolbar("");
                priorOwner.toolbarRoot = null;
                toolbarOwners.remove(root);
            }

            String rootToolbar = (String) sizedViews.get(root);
            if (nowOwner != null) {
                toolbarOwners.put(root, new WeakReference(nowOwner));
                nowOwner.toolbarRoot = new WeakReference(root);
                String specForMe = (String) sizedViews.get(root);
                nowOwner.setWindowToolbar(specForMe != null ? specForMe : "");
                // Once a bridge view shows the spec, the root's own window menus are cleared so
                // the toolbar appears only once.
                BridgeView.windowMenus.clear(root);
            } else if (rootToolbar != null && !rootToolbar.isEmpty() && !(root instanceof DayHostView)) {
                BridgeView.windowMenus.apply(root, rootToolbar);
            }
        } catch (Throwable error) {
            Log.e("Day", "window toolbar move failed; continuing", error);
        }
    }

    public static void applySystemBarStyle(Activity activity) {
        long pageId = getWindowId(activity);
        boolean immersive = activeIds.contains(pageId);
        SystemBarsController controller = WindowBars.controller(activity.getWindow(),
                activity.getWindow().getDecorView());
        int barColor = InsetsType.Mask.allBars();
        int maskColor = InsetsType.Mask.secondaryBars();
        boolean lightIcons = darkMode || hideSystemBars || immersive;
        controller.setBehavior(lightIcons ? 2 : 1);
        // Dark mode or immersive hides all bars. hideSystemBars alone keeps the primary bars and
        // hides only the secondary ones. Otherwise all bars are shown.
        if (darkMode || immersive) {
            controller.hide(barColor);
        } else if (hideSystemBars) {
            controller.show(InsetsType.Mask.primaryBars());
            controller.hide(maskColor);
        } else {
            controller.show(barColor);
        }
    }

    public static String mimeTypeForPath(String path) {
        // Uses the text after the last dot, so "a.tar.gz" looks up "gz". A null path or a path
        // with no dot gives application/octet-stream.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 ? mimeTypeFromExtension(path.substring(dot + 1)) : "application/octet-stream";
    }

    public static void setInteractionBlocked(View view) {
        boolean blocked = hasWatchedAncestor(view);
        if (blocked) {
            // The original enabled state is saved only once. A repeated blocked pass therefore
            // never records false as the original, and unblocking restores and forgets it.
            if (!gestureStates.containsKey(view) && isInteractive(view)) {
                gestureStates.put(view, view.isEnabled());
                view.setEnabled(false);
            }
        } else {
            Boolean saved = (Boolean) gestureStates.remove(view);
            if (saved != null) view.setEnabled(saved);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Descendant focusability follows the same save-once, restore-and-remove rule, keyed
            // in clickables.
            if (blocked && !clickables.containsKey(group)) {
                clickables.put(group, group.getDescendantFocusability());
                group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            } else if (!blocked && clickables.containsKey(group)) {
                group.setDescendantFocusability((Integer) clickables.remove(group));
            }
            // Recurses into every child, so each descendant saves and restores its own state.
            for (int i = 0; i < group.getChildCount(); i++) setInteractionBlocked(group.getChildAt(i));
        }
    }

    public static void attachWindowToolbar(BridgeView toolbar) {
        try {
            View root = findRootDayView(toolbar);
            if (root == null) return;
            BridgeView current = getBridgeView(root);
            if (current == null) {
                // A hidden toolbar does not take over a root whose window menus are already
                // applied.
                if (!toolbar.isShown() && BridgeView.windowMenus.applied.containsKey(root)) return;
            } else if (current != toolbar) {
                // Another owner is replaced only when it is hidden and this toolbar is shown. A
                // toolbar nested inside the current owner never replaces it.
                if (current.isShown() || !toolbar.isShown()) return;
                if (isDescendantOf(toolbar, current)) return;
                current.setWindowToolbar("");
                current.toolbarRoot = null;
            }
            toolbarOwners.put(root, new WeakReference(toolbar));
            toolbar.toolbarRoot = new WeakReference(root);
            String rootSpec = (String) sizedViews.get(root);
            // A missing or empty spec leaves the root's window menus as they are.
            if (rootSpec != null && !rootSpec.isEmpty()) {
                toolbar.setWindowToolbar(rootSpec);
                BridgeView.windowMenus.clear(root);
            }
        } catch (Throwable error) {
            Log.e("Day", "window toolbar setup failed; continuing without it", error);
        }
    }

    public static void tintImage(ImageView image, int tint) {
        // Tint 0 removes the tint, except on views in pendingFocusViews, where it becomes 1. Tint
        // 1 means the primary text colour, so the literal colour 1 cannot be applied.
        if (tint == 0 && pendingFocusViews.contains(image)) tint = 1;
        int resolved = tint == 1 ? resolveTextColorPrimary() : tint;
        image.setImageTintList(tint == 0 ? null : ColorStateList.valueOf(resolved));
    }

    public static void detachWindowToolbar(BridgeView toolbar) {
        try {
            View root = toolbar.toolbarRoot == null ? null : (View) toolbar.toolbarRoot.get();
            // The reference is dropped even when this toolbar no longer owns the root.
            toolbar.toolbarRoot = null;
            if (root == null || getBridgeView(root) != toolbar) return;
            toolbarOwners.remove(root);
            if (!(root instanceof DayHostView)) {
                String rootSpec = (String) sizedViews.get(root);
                // The root's own menus are restored only while it is attached and has a non-empty
                // spec.
                if (rootSpec != null && !rootSpec.isEmpty() && root.isAttachedToWindow()) BridgeView.windowMenus.apply(root, rootSpec);
            }
        } catch (Throwable error) {
            Log.e("Day", "window toolbar restore failed; continuing without it", error);
        }
    }

    public static void applyNavRowMenu(NavMenuView navigationView, View child) {
        try {
            if (!(child instanceof NavigationMenuItemView)) return;
            MenuItem item = ((NavigationMenuItemView) child).getItemData();
            String[] specs = (String[]) fontFallbacks.get(navigationView);
            if (item == null || specs == null) return;
            // row items are numbered from 0x01000000
            int index = item.getItemId() - 0x01_00_0000;
            if (index >= 0 && index < specs.length) setContextMenu(child, specs[index]);
        } catch (Throwable error) {
            Log.w("day", "nav row menu (best-effort)", error);
        }
    }

    public static List navMenuItems(NavMenuView navigationView) {
        // Flattens one level of submenus: each submenu header is replaced by its items.
        List items = new ArrayList();
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.hasSubMenu()) {
                items.add(item);
                continue;
            }
            Menu sub = item.getSubMenu();
            for (int j = 0; j < sub.size(); j++) items.add(sub.getItem(j));
        }
        return items;
    }

    public static void applyButtonIconTint(MaterialButton standard) {
        if (contentObservers.containsKey(standard) && iconOnlyButtons.containsKey(standard)) {
            int onColor = ColorLookup.resolve(standard, ThemeColors.enabledIcon);
            int foreColor = ColorLookup.resolve(standard, ThemeColors.disabledIcon);
            // Keeps only the RGB of the disabled colour and forces alpha 0x61 (97 of 255, about
            // 38%). For example, 0xFF202020 becomes 0x61202020.
            int icon = 0x61 << 24 | (foreColor & 0xFF_FF_FF);
            // ColorStateList picks the first state set that matches. The empty set matches
            // everything, so it must stay after the disabled entry.
            standard.setIconTint(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[0]}, new int[]{icon, onColor}));
        }
    }

    public static ViewGroup findRecyclerContainer(NavMenuView navigationView) {
        // A ContainerView header is preferred; otherwise the first RecyclerView child is used, or
        // null if there is none.
        if (navigationView instanceof ContainerView && ((ContainerView) navigationView).headerView != null)
            return ((ContainerView) navigationView).headerView;

        for (int i = 0; i < navigationView.getChildCount(); i++)
            if (navigationView.getChildAt(i) instanceof RecyclerView) return (ViewGroup) navigationView.getChildAt(i);
        return null;
    }

    public static void setSecureWindow(Activity activity, boolean secure) {
        // 8192 is WindowManager.LayoutParams.FLAG_SECURE (0x2000).
        if (secure) activity.getWindow().addFlags(8192);
        else activity.getWindow().clearFlags(8192);
    }

    public static void updatePointerType(int toolType) {
        String type = toolTypeName(toolType);
        // An event is sent only when the pointer type changes, so repeated hover moves do not
        // resend it.
        if (type.equals(primaryPointer())) return;
        primaryPointerType = type;
        sendStringEvent(0, 11, type);
    }

    public static void applyActivitySystemBars() {
        applySystemBarStyle((Activity) ctx);
    }

    public static void handleHover(MotionEvent event) {
        if (!eventsEnabled) return;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                updatePointerType(event.getToolType(0));
                break;
            default:
                break;
        }
    }

    public static BridgeView findToolbarFor(View view) {
        BridgeView current = getBridgeView(view);
        if (current != null) return current;

        // A view whose window menus are applied directly has no toolbar, even when an ancestor
        // bridge view exists.
        if (BridgeView.windowMenus.applied.containsKey(view)) return null;

        BridgeView ancestor = findBridgeView(view);
        return ancestor != null && ancestor.isShown() ? ancestor : null;
    }

    public static void dispatchGestureTouch(MotionEvent event) {
        if (!eventsEnabled) return;
        int action = event.getActionMasked();
        // Reads the tool type of the pointer that went down, not pointer 0.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            updatePointerType(event.getToolType(event.getActionIndex()));
        if (gestureViews.isEmpty()) return;

        // offset from the event's local coordinates to screen coordinates
        float dx = event.getRawX() - event.getX(), dy = event.getRawY() - event.getY();

        int[] origin = new int[2];
        // Iterates over a copy because views are removed from gestureViews inside the loop.
        for (View view : new ArrayList<View>(gestureViews)) {
            GestureState state = (GestureState) touchStates.get(view);
            if (state == null || !state.armed2) {
                gestureViews.remove(view);
                continue;
            }

            // A down event with a different down time starts a new gesture, so the old one is
            // released.
            if ((action == MotionEvent.ACTION_DOWN && event.getDownTime() != state.downTime)
                    || !view.isAttachedToWindow() || !view.isShown()) {
                releaseGesture(view, state);
                continue;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                releaseGesture(view, state);
                continue;
            }
            // Pointer down and up events leave the tracked gesture untouched; only moves are
            // checked further.
            if (action != MotionEvent.ACTION_MOVE) {
                continue;
            }

            view.getLocationOnScreen(origin);
            // Adds dx to move pointer 0 into screen coordinates, then subtracts the view's screen
            // origin to get view coordinates.
            state.dragStartX = event.getX(0) + dx - origin[0];
            state.dragStartY = event.getY(0) + dy - origin[1];
            if (!isPointInsideInsets(view, state.dragStartX, state.dragStartY)) {
                releaseGesture(view, state);
                continue;
            }
            // The origin is compared with the one kept in state.location, which tells whether the
            // view moved during the gesture.
            if (origin[0] != state.location[0] || origin[1] != state.location[1]) {
                // the view moved on screen
                if (!isOwnedTouchDown(event)) releaseGesture(view, state);
            }
        }
    }

    public static void addChild(View parent, View child) {
        if (child instanceof DayHostView && ((DayHostView) child).selfManaged) return;
        if (parent instanceof BridgeView) {
            ((BridgeView) parent).addContent(child);
        } else if (parent instanceof AdapterHost) {
            // An adopted child is consumed on its first add; any later add of it goes through add.
            if (adoptedViews.remove(child)) ((AdapterHost) parent).addAdopted(child);
            else ((AdapterHost) parent).add(child);
        } else {
            View content = unwrapScrollView(parent);
            if (content instanceof ViewGroup) ((ViewGroup) content).addView(child);
        }
    }

    public static void animateSurfaceFill(View view, int color, boolean animate, int[] keyframes, float[] locations) {
        // Any running animator in slot 3 is cancelled first, so two fills never race.
        cancelAnimator(view, 3);
        Integer source = animate ? backgroundColor(view) : null;
        if (!hasColors(keyframes) || source == null) {
            setSurfaceFill(view, color, animate);
            return;
        }
        int from = source;
        ArgbEvaluator evaluator = new ArgbEvaluator();
        startValueAnimator(view, 3, keyframes, locations,
                t -> applySurfaceColor(view, ((Integer) evaluator.evaluate(
                        Math.max(0f, Math.min(1f, t)), from, color)).intValue()),
                () -> setSurfaceFill(view, color, true));
    }

    public static void announce(String message, boolean interrupt) {
        try {
            if (message == null || message.isEmpty() || !(ctx instanceof Activity)) return;
            AccessibilityManager manager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager == null || !manager.isEnabled()) return;
            View base = ((Activity) ctx).getWindow().findViewById(android.R.id.content);
            if (base == null) return;
            // interrupt drops speech already in progress before the new message is announced.
            if (interrupt) manager.interrupt();
            base.announceForAccessibility(message);
        } catch (Throwable error) {
            Log.w("day", "announce (best-effort)", error);
        }
    }

    public static void clearWindowState() {
        toolbarOwners.clear();
        sizedViews.clear();
        BridgeView.cached = null;

        // drop restored host fragments that no longer have an owner
        if (ctx instanceof FragmentActivityHost) {
            FragmentHost fragments = ((FragmentActivityHost) ctx).fragmentHost();
            try {
                if (fragments.backStackSize() > 0) fragments.popBackStack(null, 1);
                FragmentTransactionHost transaction = null;
                for (Fragment fragment : (List<Fragment>) fragments.fragments()) {
                    if (fragment instanceof BridgeView.HostFragment && ((BridgeView.HostFragment) fragment).owner == null) {
                        // One transaction is opened lazily and committed once. Nothing is
                        // committed when no fragment lacks an owner.
                        if (transaction == null) transaction = fragments.beginTransaction().setReordering(true);
                        transaction.remove(fragment);
                    }

                }
                if (transaction != null) transaction.commit();
            } catch (Throwable error) {
                Log.e("Day", "restored fragment state not cleared; continuing", error);
            }
        }
    }

    public static void onFilePickerResult(int requestCode, int resultCode, Intent data) {
        // Both request-code entries are removed on the first result, so a second result for the
        // same code returns here without doing anything.
        long[] target = (long[]) pendingPickerTargets.remove(requestCode);
        if (target == null) return;
        long callbackHandle = target[0];
        pendingCallbacks.remove(callbackHandle);
        String savePath = (String) pendingPickerTags.remove(requestCode);
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.getData() != null) uris.add(data.getData());
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                // getData and the clip items can name the same URI. Duplicates are skipped and the
                // first-seen order is kept.
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        // A result that is not RESULT_OK, or one with no URIs, is reported at once on the calling
        // thread with a null payload.
        if (uris.isEmpty()) {
            nativeOnEvent(callbackHandle, 10, 0, null);
            return;
        }
        Context applicationContext = ctx;
        // Copies run on a worker thread. The joined result is posted back to the main looper
        // before the native side sees it.
        new Thread(() -> {
            StringBuilder paths = new StringBuilder();
            for (Uri uri : uris) {
                String path;
                File copy = null;
                try {
                    // With a save path the local file is written to the picked URI, and the URI
                    // string is reported instead of a file path.
                    if (savePath != null) {
                        copyStream(new FileInputStream(savePath), applicationContext.getContentResolver().openOutputStream(uri));
                        path = uri.toString();
                    } else {
                        // each picked file is copied into its own temporary folder
                        File folder = File.createTempFile("day-open-", "", applicationContext.getCacheDir());
                        // File.createTempFile reserves a unique name, and deleting it and
                        // re-creating it as a directory turns it into a unique folder. Two picked
                        // files with the same display name therefore never overwrite each other.
                        if (!folder.delete() || !folder.mkdirs()) throw new IOException("no folder for the picked file");
                        // Path separators and NUL are replaced so the copy stays inside its
                        // folder. An empty name, "." or ".." becomes "file".
                        String name = displayName(uri).replace('/', '_').replace('\\', '_').replace('\0', '_');
                        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
                        copy = new File(folder, name);
                        copyStream(applicationContext.getContentResolver().openInputStream(uri), new FileOutputStream(copy));
                        path = copy.getAbsolutePath();
                    }
                } catch (Exception error) {
                    // On failure any partial copy is deleted and the URI string is reported
                    // instead, so every picked URI still yields exactly one entry.
                    if (copy != null) copy.delete();
                    Log.w("Day", "file open/save transfer failed", error);
                    path = uri.toString();
                }
                if (paths.length() > 0) paths.append('\u001F');
                paths.append(path);
            }
            String result = paths.toString();
            new Handler(Looper.getMainLooper()).post(() -> nativeOnEvent(callbackHandle, 15, 0, result));
        }, "day-file-picker").start();
    }

    public static int baselineAt(View view, int width, int height) {
        // Exact specs force the given size, so the baseline reflects that width and height.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getBaseline();
    }

    public static Bitmap bitmapFor(long handle) {
        return (Bitmap) bitmaps.get(handle);
    }

    public static boolean onGestureTouch(View view, GestureState state, MotionEvent event) {
        int action = event.getActionMasked();
        // Per-gesture flags are reset only by the first down; a second pointer going down keeps
        // them.
        if (action == MotionEvent.ACTION_DOWN) {
            state.downX = event.getX();
            state.downY = event.getY();
            state.cancelled = false;
            state.capturing = false;
            state.scrolling = false;
            state.dragging = false;
            state.doubleTapFired = false;
        }
        state.lastX = event.getX();
        state.lastY = event.getY();
        if (state.attachWatch) updateGestureTouch(view, state, event);
        if (state.consumed2) sendPointers(state, event);
        if (state.detector != null) state.detector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            // set for two turns of the main thread after the up
            state.capturing = true;
            // Nested posts clear the flag only after the runnables already queued behind the first
            // post have run, so work queued by this up still sees it set.
            view.post(() -> view.post(() -> state.capturing = false));
        }
        // The detector and pointer forwarding above run even when not armed; only handleTouch is
        // gated.
        if (!state.armed) return false;
        return handleTouch(view, state, event);
    }

    public static boolean canSetAppearance() {
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean canSetLauncherShortcuts() {
        return Build.VERSION.SDK_INT >= 25;
    }

    public static void cancelFrame(long handle) {
        // Removing from the map first means a second cancel with the same handle does nothing.
        Choreographer.FrameCallback callback = (Choreographer.FrameCallback) frameCallbacks.remove(handle);
        if (callback != null) Choreographer.getInstance().removeFrameCallback(callback);
    }
}
