package dev.privovio.day.bridge;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import unnamed.AlertBuilder;
import unnamed.BackCallback;
import unnamed.FragmentActivityHost;
import unnamed.NavMenuView;

public final class DayBridge extends DayRuntime {
    /**
     * Per-view gesture bookkeeping that touch handling mutates in place. pointerStates maps a
     * pointer id to its last reported {x, y}.
     */
    public static final class GestureState {
        public long lastEventTime;
        public float dragStartX;
        public float dragStartY;
        public boolean secondaryConsumed;
        public boolean clickEnabled;
        public boolean longPressEnabled;
        public boolean capturing;
        public boolean doubleTapEnabled;
        public boolean consumed;
        public boolean attachWatch;
        public long downTime2;
        public long lastDownTime;
        public long doubleTapEventId;
        public long longPressEventId;
        public long flingEventId;
        public long pointerEventId;
        public int pointerCount;
        public GestureDetector detector;
        public GestureListener listener;
        public VelocityTracker velocityTracker;
        public float downX;
        public float downY;
        public float lastX;
        public float lastY;
        public boolean dragging;
        public boolean doubleTapFired;
        public boolean scrolling;
        public boolean cancelled;
        public boolean armed;
        public boolean secondaryArmed;
        public final int[] location = new int[2];
        public final SparseArray<float[]> pointerStates = new SparseArray<>();
    }
    public interface ValueFormatter { String format(float value, float seconds); }
    public interface ProgressListener { void onProgress(float value); }
    public static BackCallback appBackListener;
    public static View activeView;
    /**
     * Weak keys let entries go away once their view is collected.
     */
    public static final WeakHashMap animatorsByView = new WeakHashMap<>();
    public static final WeakHashMap subtreeDepths = new WeakHashMap<>();
    public static final WeakHashMap gestureStates = new WeakHashMap<>();
    public static final WeakHashMap clickables = new WeakHashMap<>();
    public static final WeakHashMap fieldStates = new WeakHashMap<>();
    public static final WeakHashMap toolbarOwners = new WeakHashMap<>();
    // Snapshot readiness, keyed on the snapshot's root view so a replaced root starts a new wait.
    public static final class CancelState {
        public long handle;
        public volatile boolean ready;

        public CancelState() {}
    }
    public static final WeakHashMap<View, CancelState> accessibilityInfo = new WeakHashMap<>();
    public static final Map<View, PopupWindow> popovers = new IdentityHashMap<>();
    public static boolean receiverRegistered = false;
    /**
     * Gates event delivery to native code. It is volatile so a change is seen by the receiver and
     * posting threads.
     */
    public static volatile boolean eventsEnabled = false;

    /**
     * Returns false only when no bridge child is active and the app back listener is missing or
     * disabled. Otherwise the back press is dispatched and counted as handled.
     */
    public static boolean nativeBack() {
        if (!hasActiveBridgeChild(((Activity) ctx).getWindow().getDecorView())) {
            BackCallback callback = appBackListener;
            if (callback == null || !callback.isEnabled()) {
                return false;
            }
        }
        ((FragmentActivityHost) ctx).getBackDispatcher().dispatchBack();
        return true;
    }
    public static void navPop(View v) { ((BridgeView) v).popPage(); }
    public static void navPush(View v, String route, boolean animated) { ((BridgeView) v).pushPage(route, animated); }

    public static boolean navScrollToEdge(View stackRoot, boolean animated) {
        if (!(stackRoot instanceof NavMenuView)) {
            return false;
        }
        RecyclerView recycler = findRecyclerView((ViewGroup) stackRoot);
        if (recycler == null) {
            return false;
        }
        // Returns true as soon as the work is posted, even if the adapter later turns out to be
        // empty and nothing scrolls.
        mainHandler.post(() -> {
            RecyclerView.Adapter<?> adapter = recycler.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }
            for (ViewParent p = stackRoot.getParent(); p != null; p = p.getParent()) {
                if (p instanceof BridgeView) {
                    ((BridgeView) p).setEdgeScrollAnimated(animated);
                    break;
                }
            }
            recycler.y1();
            // The listener needs a pass to run in, which the requested layout provides.
            recycler.getViewTreeObserver().addOnPreDrawListener(new ScrollToEndOnPreDraw(recycler, animated, adapter));
            recycler.requestLayout();
        });
        return true;
    }

    public static void navSetGuard(View v, boolean enabled) { ((BridgeView) v).setGuard(enabled); }

    public static void navSetTitle(View v, String title) {
        if (v instanceof BridgeView) {
            ((BridgeView) v).setNavTitle(title);
        }
    }

    // Walks up to the root container that sits directly inside the activity's content frame.
    public static View findContentRoot(View view) {
        while (view != null) {
            ViewParent parent = view.getParent();
            if (view instanceof BridgeRootView && parent instanceof View) {
                ViewParent grandParent = ((View) parent).getParent();
                // The match is on the grandparent, so one container sits between the returned root
                // and the content frame.
                if (grandParent instanceof View && ((View) grandParent).getId() == android.R.id.content) {
                    return view;
                }
            }
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static final HashMap<String, String> navStore = new HashMap<>();
    public static void navSave(String key, String json) { navStore.put(key, json); }
    public static String navLoad(String key) { return navStore.get(key); }
    public static String navTake(String key) { return navStore.remove(key); }
    public static void openUrl(String url) {
        if (ctx == null || url == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required when ctx is not an Activity. Failures such as having no app to
            // view the URL are swallowed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {}
    }
    public static void openWindow(long content, String title) {
        Context activity = ctx;
        if (activity == null) return;
        Intent intent = new Intent(activity, DayWindowActivity.class);
        intent.putExtra("day.node", content);
        intent.putExtra("day.title", title);
        // MULTIPLE_TASK with NEW_DOCUMENT makes each call open a separate window task instead of
        // reusing an existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivity(intent);
    }

    /**
     * Holds the last mode reported per handle.
     */
    public static final Map<Long, Integer> activityHandles = new HashMap<>();
    public static final HashMap<Long, Dialog> dialogs = new HashMap<>();
    public static String pendingMessage;
    public static boolean initialized;
    public static String deepLinkScheme;
    /**
     * The result is cached after the first call even when reading fails or finds nothing, so later
     * calls return null without retrying. The first data tag with a non-empty scheme wins.
     */
    public static String readDeepLinkScheme(Context context) {
        if (initialized) return deepLinkScheme;
        initialized = true;
        final String androidNamespace = "http://schemas.android.com/apk/res/android";
        try (XmlResourceParser parser = context.getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            int eventType = parser.next();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG && "data".equals(parser.getName())) {
                    // Manifest attributes live in the android namespace, so a lookup without it
                    // finds nothing.
                    String scheme = parser.getAttributeValue(androidNamespace, "scheme");
                    if (scheme != null && !scheme.isEmpty()) {
                        deepLinkScheme = scheme;
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Throwable e) {
            Log.w("Day", "could not read the deep-link scheme", e);
        }
        return deepLinkScheme;
    }

    public static void registerShareReceiver() {
        if (receiverRegistered) return;
        // The flag is set before registering, so a failed registration is not retried.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        receiverRegistered = true;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // An id of 0 is the value used when the extra is absent, so those broadcasts are
                // ignored.
                long handle = intent.getLongExtra("id", 0);
                if (handle != 0 && eventsEnabled) nativeOnEvent(handle, 13, 0, "");
            }
        };
        ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter("dev.privovio.day.SHARE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
    }

    public static boolean openPopover(View anchor, View content, int widthPx, int heightPx, long handle) {
        // Showing a popup needs the anchor's window, so a detached anchor fails with false.
        if (!anchor.isAttachedToWindow()) return false;
        PopupWindow popup = new PopupWindow(content, widthPx, heightPx, true);
        TypedValue background = new TypedValue();
        anchor.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        popup.setBackgroundDrawable(new ColorDrawable(background.data));
        popup.setOutsideTouchable(true);
        // The elevation is 6 dp. For example, density 2.5 gives 15 px.
        popup.setElevation(anchor.getResources().getDisplayMetrics().density * 6f);
        popup.setOnDismissListener(() -> nativePopoverDismissed(handle));
        popup.showAsDropDown(anchor);
        // Entries are held strongly and keyed by the identity of the content view.
        popovers.put(content, popup);
        return true;
    }

    public static void presentPrompt(long handle, String title, String message, String placeholder,
                              String defaultValue, String primary, String secondary) {
        TextInputLayout inputLayout = new TextInputLayout(ctx);
        inputLayout.setHint(placeholder);
        TextInputEditText input = new TextInputEditText(inputLayout.getContext());
        input.setText(defaultValue);
        input.setSingleLine(true);
        inputLayout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout wrap = new FrameLayout(ctx);
        // The padding is 24 dp at the sides and 12 dp on top. For example, density 3 gives 72 px
        // and 36 px.
        int pad = (int) (ctx.getResources().getDisplayMetrics().density * 24);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(inputLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertBuilder builder = new AlertBuilder(ctx);
        builder.n(title);
        if (message != null && !message.isEmpty()) builder.w(message);
        builder.E(wrap);
        builder.B(primary, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                // The dialog is dropped from dialogs before the native side is told, so a handler
                // can reuse the handle. Primary sends 9 with the field text, while secondary and
                // cancel both send 10.
                dialogs.remove(handle);
                nativeOnEvent(handle, 9, 0, input.getText().toString());
            }
        });
        builder.x(secondary, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        builder.z(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        Dialog dialog = builder.a();
        dialogs.put(handle, dialog);
        dialog.show();
    }

    public static void present(long handle, boolean prompt, String title, String message,
                        String actions, String roles) {
        // The unit separator splits the labels. An empty string must map to no labels, because
        // splitting it would yield one empty label.
        String[] labels = actions.isEmpty() ? new String[0] : actions.split("\u001f");
        AlertBuilder builder = new AlertBuilder(ctx);
        builder.n(title);
        if (prompt) {
            // List-style action sheet: every choice gets its own row.
            builder.v(labels, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    dialogs.remove(handle);
                    nativeOnEvent(handle, 8, which, null);
                }
            });
        } else {
            if (message != null && !message.isEmpty()) builder.w(message);
            // Role tokens pair with labels by index, and missing entries default to 0. A
            // non-numeric token makes parseInt throw before the dialog is built.
            String[] roleTokens = roles.isEmpty() ? new String[0] : roles.split(",");
            boolean primarySet = false;
            for (int i = 0; i < labels.length; i++) {
                final int idx = i;
                int role = i < roleTokens.length ? Integer.parseInt(roleTokens[i]) : 0;
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        dialogs.remove(handle);
                        nativeOnEvent(handle, 8, idx, null);
                    }
                };
                // Role 1 labels take one slot, the first other label becomes primary, and any
                // further labels share a third slot. Event 8 reports the label's index in actions.
                if (role == 1) {
                    builder.x(labels[i], click);
                } else if (!primarySet) {
                    primarySet = true;
                    builder.B(labels[i], click);
                } else {
                    builder.y(labels[i], click);
                }
            }
        }
        builder.z(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        Dialog dialog = builder.a();
        dialogs.put(handle, dialog);
        dialog.show();
    }

    // Encodes every pointer as "id,phase,x,y,pressure,tool", separated by ';'.
    public static void reportPointers(GestureState state, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // A new gesture drops positions left over from an earlier gesture that never ended
            // cleanly, so its pointers are not judged stationary against stale points.
            state.pointerStates.clear();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);
            int phase;
            if (actionMasked == MotionEvent.ACTION_CANCEL) {
                phase = 4;
            } else if (actionMasked == MotionEvent.ACTION_DOWN
                    || (actionMasked == MotionEvent.ACTION_POINTER_DOWN && i == actionIndex)) {
                phase = 0;
            } else if (actionMasked == MotionEvent.ACTION_UP
                    || (actionMasked == MotionEvent.ACTION_POINTER_UP && i == actionIndex)) {
                phase = 3;
            } else {
                float[] last = state.pointerStates.get(pointerId);
                // A pointer counts as stationary only if it sits exactly where it was last
                // reported.
                phase = last != null && last[0] == x && last[1] == y ? 2 : 1;
            }
            if (phase >= 3) {
                state.pointerStates.remove(pointerId);
            } else {
                state.pointerStates.put(pointerId, new float[]{x, y});
            }
            float pressure = event.getPressure(i);
            // The negated test also catches NaN, so a missing or zero pressure is sent as 1, and
            // values above 1 are clamped when written.
            if (!(pressure > 0f)) {
                pressure = 1f;
            }
            int toolType = event.getToolType(i);
            int tool;
            if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                tool = 1;
            } else if (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER) {
                tool = 2;
            } else {
                tool = 0;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(pointerId);
            builder.append(',');
            builder.append(phase);
            builder.append(',');
            builder.append(x);
            builder.append(',');
            builder.append(y);
            builder.append(',');
            builder.append(Math.min(pressure, 1f));
            builder.append(',');
            builder.append(tool);
        }
        // Cleared only after encoding, so the final up or cancel still reaches the string.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            state.pointerStates.clear();
        }
        sendStringEvent(state.pointerEventId, 8, builder.toString());
    }

    public static void reportWindowMode(long handle, boolean force) {
        if (!eventsEnabled) return;
        Activity activity = findActivity(handle);
        if (activity == null) return;
        int mode = systemBarMode(activity, handle);
        // The previous mode counts as 0 when absent, so a first mode of 0 is sent only when force
        // is set.
        Integer previousBox = activityHandles.put(handle, mode);
        int previous = previousBox != null ? previousBox : 0;
        if (force || previous != mode)
            nativeOnEvent(handle, 34, mode, null);
    }

    public static void presentFileOpen(long window, String title, String types, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimes = parseTokens(types);
        if (mimes.length > 0) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launchFilePicker(window, intent, null);
    }

    public static void presentFileSave(long window, String title, String name, String type, String note) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypeForPath(name));
        if (name != null && !name.isEmpty()) intent.putExtra(Intent.EXTRA_TITLE, name);
        launchFilePicker(window, intent, type);
    }
    public static void postMain(long handle) {
        mainHandler.post(new Runnable() {
            @Override public void run() { nativeRunPosted(handle); }
        });
    }

    public static void postMainDelayed(long handle, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { nativeRunPosted(handle); }
        }, delayMillis);
    }

    /**
     * Polled until it returns 1. A new wait starts only when the root has no state or the handle
     * differs, so repeated polls with the same handle reuse one wait. The first call for a handle
     * always returns 0, and a detached root returns 0 without creating any state.
     */
    public static int prepareSnapshot(View root, long handle) {
        if (root == null) root = ((Activity) ctx).getWindow().getDecorView();
        else root = root.getRootView();
        if (!root.isAttachedToWindow()) return 0;
        CancelState state = accessibilityInfo.get(root);
        if (state == null || state.handle != handle) {
            state = new CancelState();
            state.handle = handle;
            accessibilityInfo.put(root, state);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && root.isHardwareAccelerated()) {
                CancelState captured = state;
                Runnable callback = () -> captured.ready = true;
                root.getViewTreeObserver().registerFrameCommitCallback(callback);
            } else {
                View watched = root;
                CancelState captured = state;
                ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
                    private boolean drawn;
                    @Override public void onDraw() {
                        if (drawn) return;
                        drawn = true;
                        watched.post(() -> finish(watched, captured));
                    }

                    private void finish(View watched, CancelState captured) {
                        if (watched.getViewTreeObserver().isAlive()) {
                            // Removal happens in a posted runnable because a draw listener cannot
                            // be removed while draw listeners are being dispatched. The drawn flag
                            // stops extra draws from posting again before that runnable runs.
                            watched.getViewTreeObserver().removeOnDrawListener(this);
                        }
                        captured.ready = true;
                    }
                };
                root.getViewTreeObserver().addOnDrawListener(listener);
            }
            // Forces a frame so the commit or draw callback fires even when nothing in the tree
            // has changed.
            root.invalidate();
        }
        return state.ready ? 1 : 0;
    }

    public static String primaryPointer() {
        // The result is cached. A null ctx counts as "touch", and only a device without a
        // touchscreen feature reports "mouse".
        if (pendingMessage == null) pendingMessage = ctx == null || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                ? "touch" : "mouse";
        return pendingMessage;
    }
    public static String displayName(Uri uri) {
        String result = null;
        try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null) {
                    result = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            Log.w("Day", "display-name lookup failed for " + uri, e);
        }
        if (result == null) result = "file";
        // Path separators are replaced so the name stays one path segment. For example, "a/b.txt"
        // becomes "a_b.txt". Missing or failed lookups fall back to "file".
        return result.replaceAll("[/\\\\]", "_");
    }

    /**
     * Returns null so callers clear their field in the same assignment.
     */
    public static VelocityTracker recycleTracker(VelocityTracker tracker) {
        if (tracker != null) tracker.recycle();
        return null;
    }
    /**
     * Sends 1 for drag start, 2 for drag move, 3 for drag end, 9 for velocity and 0 for a click.
     * Returning true for ACTION_DOWN is what keeps the rest of the gesture coming to this view.
     */
    public static boolean handleTouch(View view, GestureState state, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        float dx = x - state.downX, dy = y - state.downY;
        // Formatted as "x,y,dx,dy". For example, a touch down at (100,200) and now at (130,210)
        // gives "130.0,210.0,30.0,10.0".
        String values = x + "," + y + "," + dx + "," + dy;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                trackGesture(state, event, true);
                if (state.pointerCount == 0) {
                    state.dragging = true;
                    updateParentIntercept(view, event, true);
                    sendStringEvent(state.lastDownTime, 1, x + "," + y + "," + 0 + "," + 0);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                trackGesture(state, event, false);
                if (!state.scrolling && !state.doubleTapFired) {
                    if (!state.dragging) {
                        double distance = Math.hypot(dx, dy);
                        // The threshold is half the platform touch slop. For example, a 24 px slop
                        // starts deciding after 12 px of travel.
                        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2f;
                        if (distance >= slop) {
                            // With one pointer a mostly horizontal move starts a drag. Otherwise a
                            // mostly vertical one does. The losing axis sets doubleTapFired, which
                            // ends move handling for the rest of the gesture.
                            boolean horizontal = state.pointerCount == 1 ? Math.abs(dx) >= Math.abs(dy) : Math.abs(dy) >= Math.abs(dx);
                            if (!horizontal) {
                                state.doubleTapFired = true;
                            } else {
                                state.dragging = true;
                                updateParentIntercept(view, event, true);
                                sendStringEvent(state.lastDownTime, 1, values);
                            }
                        }
                    } else {
                        sendStringEvent(state.lastDownTime, 2, values);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Multi-touch is refused unless the view has scale or fling. When accepted, a
                // running drag is ended with 3 and drag reporting stops for this gesture.
                if (!hasScaleOrFling(view)) return false;
                if (!state.scrolling) {
                    state.scrolling = true;
                    if (state.dragging) sendStringEvent(state.lastDownTime, 3, values);
                    state.dragging = false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (state.dragging && !state.scrolling) sendStringEvent(state.lastDownTime, 3, values);
                state.dragging = false;
                state.velocityTracker = recycleTracker(state.velocityTracker);
                return true;
            case MotionEvent.ACTION_UP:
                trackGesture(state, event, false);
                if (state.scrolling) {
                    state.velocityTracker = recycleTracker(state.velocityTracker);
                    return true;
                }
                if (state.dragging) {
                    if (state.velocityTracker != null) {
                        // Velocity is read for the lifting pointer before the end event is sent.
                        // computeCurrentVelocity(1000) gives pixels per second.
                        int pointerId = event.getPointerId(event.getActionIndex());
                        state.velocityTracker.computeCurrentVelocity(1000);
                        sendStringEvent(state.lastDownTime, 9, state.velocityTracker.getXVelocity(pointerId) + "," + state.velocityTracker.getYVelocity(pointerId));
                    }
                    sendStringEvent(state.lastDownTime, 3, values);
                    state.dragging = false;
                }
                state.velocityTracker = recycleTracker(state.velocityTracker);
                if (!state.clickEnabled || state.doubleTapEnabled) return true;
                if (state.cancelled) return true;
                // The click tolerance is 40 raw pixels on each axis and is not scaled by density.
                if (Math.abs(dx) < 40f && Math.abs(dy) < 40f) {
                    sendStringEvent(state.downTime2, 0, x + "," + y + "," + 0 + "," + 0);
                    view.performClick();
                }
                return true;
            default:
                return false;
        }
    }

    public static void postIndexedEvent(int a, int b, int c) {
        // eventsEnabled is checked only when posting, not when the runnable later runs.
        if (!eventsEnabled) return;
        mainHandler.post(new Runnable() {
            @Override public void run() { nativeOnEvent(0L, 18, 0, a + "," + b + "," + c); }
        });
    }
}
