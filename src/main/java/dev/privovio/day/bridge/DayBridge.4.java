package dev.privovio.day.bridge;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import unnamed.DayHostView;
import unnamed.ViewListeners;

public final class DayBridge extends DayRuntime {

  /** Typefaces by "family|weight|italic", so each face is created only once. */
  public static final Map<String, Typeface> typefaceCache = new HashMap<>();

  /** Running animators per view, indexed by animated property. */
  public static final WeakHashMap<View, ValueAnimator[]> animatorsByView = new WeakHashMap<>();
  public static final WeakHashMap iconTints = new WeakHashMap<>();
  public static final WeakHashMap<View, GestureState> touchStates = new WeakHashMap<>();

  /** Views with an armed press that has not yet been ended. */
  public static final Set<View> gestureViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static WeakReference<Activity> activityRef = new WeakReference<>(null);
  public static final Set activeIds = new HashSet<>();
  public static final Set dirtyViews = new HashSet<>();
  public static final Map activityHandles = new HashMap<>();

  /** Decoded bitmaps by host handle, released through {@link #imageRelease}. */
  public static final ConcurrentHashMap<Long, Bitmap> bitmaps = new ConcurrentHashMap<>();
  public static final Set<View> pendingFocusViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static final Set<View> clickListenerSet = Collections.newSetFromMap(new WeakHashMap<>());
  public static final WeakHashMap contextMenus = new WeakHashMap<>();
  public static final Set trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static final Set watchedViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static final Set markedViews = Collections.newSetFromMap(new WeakHashMap<>());
  public static final WeakHashMap viewData = new WeakHashMap<>();

  /** Piecewise-linear interpolation over evenly spaced keyframes. */
  public static final class ArrayInterpolator implements TimeInterpolator {
    public final float[] keyframes;

    public ArrayInterpolator(float[] keyframes) {
      this.keyframes = keyframes;
    }

    @Override
    public float getInterpolation(float input) {
      int lastSegment = keyframes.length - 1;
      if (input <= 0.0f) return keyframes[0];
      if (input >= 1.0f) return keyframes[lastSegment];
      float segmentPosition = input * lastSegment;
      int segment = (int) segmentPosition;
      // Input is below 1 here, but float rounding can still land the position on lastSegment; the
      // min keeps the next index in range.
      int nextSegment = Math.min(segment + 1, lastSegment);
      float localProgress = segmentPosition - segment;
      return keyframes[segment]
          + (keyframes[nextSegment] - keyframes[segment]) * localProgress;
    }
  }

  public static final class GestureState {
    public long downTime;
    public float dragStartX;
    public float dragStartY;
    public boolean flushScheduled;
    public boolean arbitrate;
    public boolean active;
    public boolean pressed;
    public boolean dragActive;
    public boolean tapPending;
    public boolean longOpen;
    public long scrollEventId;
    public long startEventId;
    public long endEventId;
    public long hoverEventId;
    public long flingEventId;
    public long dragEventId;
    public int tapTimeoutMs;
    public GestureDetector gestureDetector;
    public GestureListener gestureListener;
    public VelocityTracker velocityTracker;
    public float unclampedFlingX;
    public float unclampedFlingY;
    public float lastX;
    public float lastY;
    public boolean tapTrackersCreated;
    public boolean startDateFromTap;
    public boolean hoverMotionTargets;
    public boolean hoverMotionTracked;
    public boolean settling;
    public boolean armed;
    public final int[] scrollAt = new int[2];
    public final SparseArray pointers = new SparseArray<>();
  }

  /**
   * Lists the system font families from fonts.xml plus the app's "day_fonts" array. Families are
   * separated by U+001E; each family name is followed by its faces as U+001F-separated
   * "weight" and "italic" (1/0) fields.
   */
  public static String fontFamilies() {
    LinkedHashMap<String, List<String>> families = new LinkedHashMap<>();
    ArrayList<String[]> aliases = new ArrayList<>();
    try (FileInputStream stream = new FileInputStream("/system/etc/fonts.xml")) {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(stream, null);
      int eventType = parser.getEventType();
      String family = null;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if ("family".equals(name)) {
            family = parser.getAttributeValue(null, "name");
            // A repeated family name keeps its first position, and its later fonts are appended to
            // the same face list.
            if (family != null && !families.containsKey(family)) {
              families.put(family, new ArrayList<>());
            }
          } else if ("font".equals(name) && family != null) {
            String weightValue = parser.getAttributeValue(null, "weight");
            String styleValue = parser.getAttributeValue(null, "style");
            int weight;
            if (weightValue != null) {
              try {
                weight = Integer.parseInt(weightValue.trim());
              } catch (NumberFormatException e) {
                // A missing or unparsable weight counts as 400.
                weight = 400;
              }
            } else {
              weight = 400;
            }
            boolean italic = "italic".equals(styleValue);
            families.get(family).add("\u001f" + weight + "\u001f" + (italic ? "1" : "0"));
          } else if ("alias".equals(name)) {
            String aliasName = parser.getAttributeValue(null, "name");
            String aliasTo = parser.getAttributeValue(null, "to");
            String aliasWeight = parser.getAttributeValue(null, "weight");
            if (aliasName != null && aliasTo != null) {
              aliases.add(new String[]{aliasName, aliasTo, aliasWeight});
            }
          }
        } else if (eventType == XmlPullParser.END_TAG && "family".equals(parser.getName())) {
          // Fonts outside a family element are ignored.
          family = null;
        }
        eventType = parser.next();
      }
    } catch (Exception e) {
      // Families parsed before the failure are kept, and aliases and app fonts are still added
      // below.
      Log.w("DayBridge", "fonts.xml unreadable \u2014 the font list is empty: " + e);
    }
    // Aliases are resolved only after the whole file is read, so a target may be declared later;
    // an alias to another alias resolves only if that alias comes earlier in the list.
    for (String[] alias : aliases) {
      List<String> target = families.get(alias[1]);
      // An alias never replaces an existing family name.
      if (target != null && !families.containsKey(alias[0])) {
        List<String> variants = new ArrayList<>();
        if (alias[2] != null) {
          // A weighted alias keeps only that weight, plus its italic if the target has one.
          int weight = 400;
          try {
            weight = Integer.parseInt(alias[2].trim());
          } catch (NumberFormatException e) {
          }
          // The upright face at the alias weight is always listed, even if the target lacks that
          // weight.
          variants.add("\u001f" + weight + "\u001f0");
          for (String variant : target) {
            if (variant.endsWith("\u001f1") && variant.startsWith("\u001f" + weight + "\u001f")) {
              variants.add("\u001f" + weight + "\u001f1");
              break;
            }
          }
        } else {
          variants.addAll(target);
        }
        families.put(alias[0], variants);
      }
    }
    // App fonts are listed with a single upright 400 face and never override a system family.
    if (ctx != null) {
      int identifier = ctx.getResources().getIdentifier("day_fonts", "array", ctx.getPackageName());
      if (identifier != 0) {
        try {
          for (String name : ctx.getResources().getStringArray(identifier)) {
            if (name != null && !name.isEmpty() && !families.containsKey(name)) {
              List<String> variants = new ArrayList<>();
              variants.add("\u001f400\u001f0");
              families.put(name, variants);
            }
          }
        } catch (Exception e) {
        }
      }
    }
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (Map.Entry<String, List<String>> entry : families.entrySet()) {
      if (!first) builder.append('\u001e');
      // Separator characters inside a name become spaces so they cannot split the result.
      builder.append(entry.getKey().replace('\u001f', ' ').replace('\u001e', ' '));
      for (String variant : entry.getValue()) {
        builder.append('\u001f');
        builder.append(variant);
      }
      first = false;
    }
    return builder.toString();
  }

  /** Ends the armed press of every tracked view and forgets views without gesture state. */
  public static void refreshPressedViews() {
    // Iterates a copy because endArmedTouch removes views from gestureViews.
    ArrayList<View> views = new ArrayList<>(gestureViews);
    for (View view : views) {
      GestureState state = touchStates.get(view);
      if (state != null) {
        endArmedTouch(view, state);
        continue;
      }
      // Views whose gesture state is gone are dropped without sending an event.
      gestureViews.remove(view);
    }
  }

  public static long parseLongSafe(String s) {
    try {
      // A null or unparsable string yields 0 after a warning.
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      Log.w("Day", "parseLong failed for " + s, e);
      return 0L;
    }
  }

  public static void cancelAnimator(View view, int property) {
    ValueAnimator[] anim = animatorsByView.get(view);
    if (anim == null) return;
    ValueAnimator running = anim[property];
    if (running != null) {
      // The slot is cleared before cancel() so a listener run by the cancel finds it already
      // empty.
      anim[property] = null;
      running.cancel();
    }
  }

  /**
   * Only the first call after arming sends event 7, so every event 6 is matched by exactly one
   * event 7.
   */
  public static void endArmedTouch(View view, GestureState state) {
    if (!state.armed) return;
    state.armed = false;
    gestureViews.remove(view);
    sendStringEvent(state.flingEventId, 7,
        state.dragStartX + "," + state.dragStartY);
  }

  /** Typeface for one selection (custom font first, system fallback), cached by key. */
  public static Typeface typeface(String family, int weight, boolean italic) {
    String key = family + "|" + weight + "|" + italic;
    // The lock covers only map access; two callers may both build the same key, and the later put
    // wins.
    synchronized (typefaceCache) {
      Typeface cached = typefaceCache.get(key);
      if (cached != null) return cached;
    }
    Typeface base = Typeface.DEFAULT;
    if (family != null && !family.isEmpty()) {
      Typeface loaded = loadFont(family);
      base = (loaded != null) ? loaded : Typeface.create(family, Typeface.NORMAL);
    }
    Typeface face;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      // A weight of zero or below falls back to 400.
      face = Typeface.create(base, (weight > 0) ? weight : 400, italic);
    } else {
      int style = Typeface.NORMAL;
      // Before API 28 only bold and italic exist, so any weight of 600 or more becomes bold.
      if (weight >= 600) style |= Typeface.BOLD;
      if (italic) style |= Typeface.ITALIC;
      face = Typeface.create(base, style);
    }
    synchronized (typefaceCache) {
      typefaceCache.put(key, face);
    }
    return face;
  }

  public static void onGestureTouch(View view, GestureState state, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Mouse presses with only non-primary buttons do not arm a press.
        if (isPrimaryTouch(event)) {
          // End a press that is still armed before starting the new one.
          endArmedTouch(view, state);
          state.armed = true;
          state.downTime = event.getDownTime();
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
          view.getLocationOnScreen(state.scrollAt);
          gestureViews.add(view);
          sendStringEvent(state.flingEventId, 6, state.dragStartX + "," + state.dragStartY);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (state.armed) {
          // The position is updated first so that the end event carries the point where the finger
          // left.
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
          // The finger left the view: end the press immediately.
          if (!isPointInsideInsets(view, state.dragStartX, state.dragStartY)) {
            endArmedTouch(view, state);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        if (state.armed) {
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
        }
        // Safe when not armed; endArmedTouch returns at once.
        endArmedTouch(view, state);
        break;
      case MotionEvent.ACTION_CANCEL:
        endArmedTouch(view, state);
        break;
      default:
        break;
    }
  }

  /** Decodes image bytes into a bitmap held under {@code handle}; returns "width,height,hasAlpha". */
  public static String imageDecode(long handle, byte[] bytes) {
    // Null or undecodable bytes return null and store nothing.
    if (bytes == null) return null;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) return null;
    // Replaces any bitmap already held under this handle.
    bitmaps.put(handle, bitmap);
    return bitmap.getWidth() + "," + bitmap.getHeight() + "," + (bitmap.hasAlpha() ? 1 : 0);
  }

  /** Encodes a held bitmap as JPEG or PNG, scaled down (never up) to fit the given bounds. */
  public static byte[] imageEncode(long handle, String format, int quality, double maxWidth, double maxHeight) {
    Bitmap bitmap = bitmaps.get(handle);
    if (bitmap == null) return null;
    // A bound of zero or below disables scaling.
    if (maxWidth > 0.0 && maxHeight > 0.0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
      // Example: 4000x3000 within 1000x1000 gives scale 0.25, so 1000x750; the min with 1.0
      // prevents upscaling.
      double scale = Math.min(Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()), 1.0);
      if (scale < 1.0) {
        // The scaled copy is only encoded; the held bitmap keeps its original size.
        bitmap = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
            Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
      }
    }
    Bitmap.CompressFormat compressFormat =
        "jpeg".equals(format) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A negative quality means 90; any format other than "jpeg" encodes PNG.
    if (!bitmap.compress(compressFormat, quality < 0 ? 90 : quality, out)) return null;
    return out.toByteArray();
  }

  public static void imageRelease(long handle) {
    bitmaps.remove(Long.valueOf(handle));
  }

  /**
   * Applies an image tint mode to an ImageView. Mode 0 means no tint; views with mode 1 are also
   * remembered in {@link #pendingFocusViews}.
   */
  public static void initImageTint(android.view.View view, int mode) {
    if (!(view instanceof android.widget.ImageView) || mode == 0) return;
    if (mode == 1) {
      pendingFocusViews.add(view);
    }
    tintImage((android.widget.ImageView) view, mode);
  }

  public static boolean isDarkMode() {
    return (ctx.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  /** Clamps an event inside the view, or moves it well outside when it lies out of bounds. */
  public static void clampTouchToView(android.view.View view, android.view.MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    if (isPointInsideInsets(view, x, y)) {
      // Inside points are clamped to the last pixel: on a 100 px wide view, x is at most 99.
      event.setLocation(Math.max(0f, Math.min(x, view.getWidth() - 1)),
          Math.max(0f, Math.min(y, view.getHeight() - 1)));
    } else {
      // Twice the touch slop outside, so the point is beyond slop; with a slop of 8 it becomes
      // (-16, -16).
      float far = -2f * android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
      event.setLocation(far, far);
    }
  }

  /**
   * Touch, stylus and other non-mouse input always counts as primary; a mouse counts when the
   * primary button is down or no button is.
   */
  public static boolean isPrimaryTouch(android.view.MotionEvent event) {
    return event.getToolType(0) != android.view.MotionEvent.TOOL_TYPE_MOUSE
        || (event.getButtonState() & android.view.MotionEvent.BUTTON_PRIMARY) != 0
        || event.getButtonState() == 0;
  }

  public static void clearClickListener(View view) {
    if (clickListenerSet.remove(view)) {
      ViewListeners.setClickListener(view, null);
    }
  }

  public static void setActivity(android.app.Activity activity) {
    activityRef = new java.lang.ref.WeakReference<>(activity);
    activeIds.remove(Long.valueOf(0L));
    dirtyViews.remove(Long.valueOf(0L));
    activityHandles.remove(Long.valueOf(0L));
  }

  public static void notifyScroll(android.view.View view) {
    GestureState state = touchStates.get(view);
    if (state == null || !state.arbitrate) return;
    // The first scroll after settling is swallowed when a hover or drag is in progress.
    if (state.settling) {
      state.settling = false;
      if (state.hoverMotionTracked || state.dragActive) return;
    }
    // Sent as "x,y,0,0" using the last recorded position.
    sendStringEvent(state.scrollEventId, 0, state.lastX + "," + state.lastY + ",0,0");
  }

  public static int toPerMille(double value) {
    // Clamped to 0..1 first, so 0.1234 gives 123 and 2.0 gives 1000; NaN gives 0.
    return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 1000.0);
  }

  public static void listConfigure(
      android.view.View view,
      boolean scrollListening,
      boolean pinnedEnabled,
      boolean rowKindsEnabled) {
    if (!(view instanceof PinnedRecyclerView)) return;
    PinnedRecyclerView list = (PinnedRecyclerView) view;
    list.scrollListening = scrollListening;
    list.pinnedEnabled = pinnedEnabled;
    list.rowKindsEnabled = rowKindsEnabled;
    list.resetPinnedState();
  }

  public static void listPaintSelection(android.view.View view, long listHandle) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    for (int i = 0; i < list.getChildCount(); i++) {
      android.view.View child = list.getChildAt(i);
      int row = list.f0(child);
      androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.h0(child);
      if (row != androidx.recyclerview.widget.RecyclerView.NO_POSITION && holder.m() == 0) {
        applyActivation(child, nativeListIsSelected(listHandle, row));
      }
    }
  }

  /** The pinned header cell of a list (null for other views). */
  public static android.view.View listPinnedCell(android.view.View view) {
    return (view instanceof PinnedRecyclerView) ? ((PinnedRecyclerView) view).pinnedCell : null;
  }

  public static void listReload(android.view.View view) {
    if (view instanceof PinnedRecyclerView) {
      PinnedRecyclerView pinned = (PinnedRecyclerView) view;
      pinned.resetPinnedState();
      // After a reload the recorded count matches the native length, so the next splice validates
      // from there.
      pinned.lastViewportRow = nativeListLen(pinned.listHandle);
    }
    if (view instanceof androidx.recyclerview.widget.RecyclerView) {
      androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) view;
      if (recycler.getAdapter() != null) recycler.getAdapter().j();
    }
  }

  public static void listScroll(android.view.View view, int row, int align, boolean animate) {
    if (!(view instanceof PinnedRecyclerView)) return;
    PinnedRecyclerView list = (PinnedRecyclerView) view;
    list.post(new Runnable() {
      public int attempts = 0;

      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.e();
        // With no rows the retries stop and no scroll happens.
        if (count == 0) return;
        // Wait until the list has a size and no layout pass is pending; after 10 retries scroll anyway.
        if ((list.getHeight() != 0 && !list.o0() && !list.isLayoutRequested()) || attempts++ >= 10) {
          // A negative row means the last row, always with align 3.
          if (row < 0) list.scrollToRow(count - 1, 3, animate);
          else list.scrollToRow(Math.min(row, count - 1), align, animate);
          return;
        }
        list.post(this);
      }
    });
  }

  public static void listScrollToEnd(android.view.View view) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    if (list instanceof PinnedRecyclerView) ((PinnedRecyclerView) list).clearPendingReader();
    list.post(new Runnable() {
      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.e();
        if (count > 0) {
          if (isMotionReduced()) list.l1(count - 1);
          else list.t1(count - 1);
        }
      }
    });
  }

  /**
   * Jumps the list to row [row]. Posted so the jump lands after any pending splice or reload.
   */
  public static void listScrollToRow(android.view.View view, int row) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    if (list instanceof PinnedRecyclerView) ((PinnedRecyclerView) list).clearPendingReader();
    list.post(new Runnable() {
      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.e();
        if (count > 0) list.l1(Math.min(row, count - 1));
      }
    });
  }

  public static void listSetSections(android.view.View view, boolean active) {
    if (view instanceof PinnedRecyclerView) ((PinnedRecyclerView) view).sectionsEnabled = active;
  }

  /**
   * Forwards incremental row changes (triples of kind, start, count) to a native list. The ops are
   * validated first because RecyclerView treats a wrong mutation as a fatal contract violation; when
   * they do not match the source, the list is reloaded instead.
   */
  public static void listSplice(android.view.View view, int[] ops) {
    if (!(view instanceof PinnedRecyclerView)) { listReload(view); return; }
    PinnedRecyclerView list = (PinnedRecyclerView) view;
    androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
    androidx.recyclerview.widget.LinearLayoutManager lm =
        (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
    if (adapter == null || lm == null) return;

    list.resetPinnedState();
    int expected = list.lastViewportRow;
    // Replays the ops against the row count the adapter was last told about, so they are checked
    // before RecyclerView sees any of them.
    boolean safe = expected >= 0 && ops != null && ops.length % 3 == 0;
    for (int i = 0; safe && i < ops.length; i += 3) {
      int kind = ops[i];
      int start = ops[i + 1];
      int count = ops[i + 2];
      switch (kind) {
        case 0:
          // An insert may start at expected, which appends: with 5 rows, (0, 5, 2) is valid and
          // leaves 7.
          safe = start >= 0 && start <= expected && count > 0;
          expected += count;
          break;
        case 1:
          // A removed range must lie entirely inside the current rows: with 7 rows, (1, 5, 2) is
          // valid and leaves 5.
          safe = start >= 0 && count > 0 && start + count <= expected;
          expected -= count;
          break;
        case 2:
          safe = start >= 0 && start < expected && count >= 0 && count < expected;
          break;
        default:
          safe = false;
      }
    }
    int count = nativeListLen(list.listHandle);
    // The ops are applied only if they are well formed and end exactly at the native length; any
    // mismatch falls through to a full reload.
    if (safe && expected == count) {
      // A list that was scrolled to the top stays at the top after the changes.
      boolean pinnedToTop = list.getChildCount() > 0 && !list.canScrollVertically(-1);
      for (int i = 0; i < ops.length; i += 3) {
        int start = ops[i + 1];
        int opCount = ops[i + 2];
        switch (ops[i]) {
          case 0:
            adapter.n(start, opCount);
            break;
          case 1:
            adapter.o(start, opCount);
            break;
          default:
            adapter.l(start, opCount);
            break;
        }
      }
      // The next splice or reload validates against this count, so it must be updated on both
      // paths.
      list.lastViewportRow = count;
      if (pinnedToTop && count > 0) lm.D2(0, 0);
    } else {
      android.util.Log.w("day",
          "list splice does not match the source (" + list.lastViewportRow
              + " rows, ends at " + expected + ", source has " + count + "): reloading");
      // Keep the first visible row at the same distance from the viewport top across the reload.
      int position = lm.d2();
      View anchor = (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION)
          ? null : lm.I(position);
      int offset = (anchor == null) ? 0 : lm.a0(anchor) - list.getPaddingTop();
      list.lastViewportRow = count;
      adapter.j();
      if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION && count > 0) {
        // Clamped because the reload may have left fewer rows than the old anchor position.
        lm.D2(Math.min(position, count - 1), offset);
      }
    }
  }

  public static String localeTags() {
    // Without a context the default locale list is used; the result is comma-separated language
    // tags, such as "en-US,fr-FR".
    android.os.LocaleList locales = (ctx != null)
        ? ctx.getResources().getConfiguration().getLocales() : android.os.LocaleList.getDefault();
    StringBuilder tags = new StringBuilder();
    for (int i = 0; i < locales.size(); i++) {
      if (i > 0) tags.append(',');
      tags.append(locales.get(i).toLanguageTag());
    }
    return tags.toString();
  }

  public static android.view.View unwrapScrollView(android.view.View body) {
    // An empty scroll view is returned itself rather than unwrapped.
    if ((body instanceof android.widget.ScrollView || body instanceof android.widget.HorizontalScrollView)
        && ((android.view.ViewGroup) body).getChildCount() > 0) {
      return ((android.view.ViewGroup) body).getChildAt(0);
    }
    return (body instanceof DayHostView) ? ((DayHostView) body).content : body;
  }

  /**
   * Creates the state on first use; the weak map drops it together with the view.
   */
  public static GestureState stateOf(android.view.View view) {
    GestureState state = touchStates.get(view);
    if (state == null) {
      state = new GestureState();
      touchStates.put(view, state);
    }
    return state;
  }
}
