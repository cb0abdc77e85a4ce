package dev.privovio.day.bridge;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.NavHostLayout;
import unnamed.NavMenuView;
import unnamed.ThemeColorResolver;
import unnamed.ThemeColors;

public final class DayBridge extends DayRuntime {

  public static final WeakHashMap<View, TextFieldState> fieldStates = new WeakHashMap<>();
  public static final ConcurrentHashMap<Long, Bitmap> bitmaps = new ConcurrentHashMap<>();
  public static final HashMap namedValues = new HashMap<>();

  /**
   * In setInputTraits, checked, checked2, count and height hold the last applied secure, readOnly,
   * kind and returnKey. applied stays false until one update has finished without throwing.
   */
  public static final class TextFieldState {
    public int defaultInputType;
    public boolean applied;
    public boolean checked;
    public boolean checked2;
    public boolean suppressEvents;
    public int count;
    public int height;

    public TextFieldState() {}
  }

  public static final class TextEntry {
    public String name = "";
    public int index = 0;
    public String value = "";

    public TextEntry() {}
  }

  public static void setInputTraits(View view, boolean secure, boolean readOnly, int kind, int returnKey) {
    TextFieldState st = fieldStates.get(view);
    // The early return skips work only when every setting matches the last one applied. Views with
    // no entry in fieldStates are ignored entirely.
    boolean same = st != null && st.applied && st.checked == secure && st.checked2 == readOnly
        && st.count == kind && st.height == returnKey;
    if (st == null || same) return;
    android.widget.EditText et = textFieldOf(view);
    // This flag stays set for the whole update and is cleared in finally, so an exception can
    // never leave it on.
    st.suppressEvents = true;
    try {
      // These are saved before the changes because setInputType and setTransformationMethod can
      // replace the typeface, move the selection or drop focus.
      Typeface savedTypeface = et.getTypeface();
      int savedStart = et.getSelectionStart(), savedEnd = et.getSelectionEnd();
      boolean hadFocus = et.hasFocus();
      InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (secure) et.setTransformationMethod(PasswordTransformationMethod.getInstance());
      int inputType;
      switch (kind) {
        case 1:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
        case 2:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
        case 3:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
        case 4:  inputType = InputType.TYPE_CLASS_PHONE; break;
        case 5:  inputType = InputType.TYPE_CLASS_NUMBER; break;
        case 6:  inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; break;
        case 8: case 9: // password fields
                 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; break;
        case 7: case 10: // username or one-time code
                 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
        default: inputType = st.defaultInputType; break;
      }
      // For a text field, secure drops every variation and flag. For example, kind 2 becomes
      // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD and loses the email variation. Number
      // classes keep their flags and gain the number password variation, and the phone class is
      // left as it is.
      if (secure) {
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        if (cls == InputType.TYPE_CLASS_TEXT)
          inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        else if (cls == InputType.TYPE_CLASS_NUMBER)
          inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
      }
      boolean needRestart = false;
      // A read-only field only loses its key listener. setInputType installs a new key listener,
      // so it also runs when the type is unchanged but the listener is missing, which brings back
      // editing after read-only.
      if (readOnly) {
        if (et.getKeyListener() != null) et.setKeyListener(null);
      } else if (et.getInputType() != inputType || et.getKeyListener() == null) {
        et.setInputType(inputType);
      }
      et.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance()
                                        : SingleLineTransformationMethod.getInstance());
      // setTextIsSelectable rewrites focusability, clickability and the movement method. The lines
      // below restore them, and they run only when the selectable state actually flips.
      if (et.isTextSelectable() != readOnly) {
        et.setTextIsSelectable(readOnly);
        if (!readOnly) {
          et.setMovementMethod(ArrowKeyMovementMethod.getInstance());
          et.setClickable(true); et.setLongClickable(true);
        }
        et.setFocusable(true); et.setFocusableInTouchMode(true);
        // a focused field that becomes read-only hides the soft keyboard
        if (readOnly && hadFocus && imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        // setInputType restarts input by itself. Only the selectable and ime option changes need
        // the explicit restart below.
        needRestart = true;
      }
      et.setShowSoftInputOnFocus(!readOnly);
      // return key: replace the low action bits of the ime options
      int imeOpts = et.getImeOptions() & ~android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
      int action = android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED;
      switch (returnKey) {
        case 1: action = android.view.inputmethod.EditorInfo.IME_ACTION_DONE; break;
        case 2: action = android.view.inputmethod.EditorInfo.IME_ACTION_GO; break;
        case 3: action = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT; break;
        case 4: action = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH; break;
        case 5: action = android.view.inputmethod.EditorInfo.IME_ACTION_SEND; break;
      }
      // The compare avoids a needless ime option write and keyboard restart.
      if ((imeOpts | action) != et.getImeOptions()) { et.setImeOptions(imeOpts | action); needRestart = true; }
      // Autofill hints need API 26. A null hint clears one set by an earlier kind, and importance
      // falls back to AUTO.
      if (android.os.Build.VERSION.SDK_INT >= 26) {
        String hint = null;
        switch (kind) {
          case 1:  hint = android.view.View.AUTOFILL_HINT_NAME; break;
          case 2:  hint = android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS; break;
          case 4:  hint = android.view.View.AUTOFILL_HINT_PHONE; break;
          case 7:  hint = android.view.View.AUTOFILL_HINT_USERNAME; break;
          case 8:  hint = android.view.View.AUTOFILL_HINT_PASSWORD; break;
          case 9:  hint = "newPassword"; break;
          case 10: hint = "smsOTPCode"; break;
        }
        if (hint != null) et.setAutofillHints(hint); else et.setAutofillHints((String[]) null);
        et.setImportantForAutofill(hint != null ? android.view.View.IMPORTANT_FOR_AUTOFILL_YES
            : android.view.View.IMPORTANT_FOR_AUTOFILL_AUTO);
      }
      // restore the typeface, focus and selection the changes above may have reset
      if (et.getTypeface() != savedTypeface) et.setTypeface(savedTypeface);
      if (hadFocus && !et.hasFocus()) et.requestFocus();
      int len = et.length();
      // A selection of -1 means there was none. Otherwise both ends are clamped to the new length,
      // so a shorter text cannot push them out of range.
      if (savedStart >= 0 && savedEnd >= 0) et.setSelection(Math.min(savedStart, len), Math.min(savedEnd, len));
      if (needRestart && imm != null) imm.restartInput(et);   // rattle the IME into the new class
      // The state is recorded only after success, so a call that threw is retried in full next
      // time.
      st.applied = true; st.checked = secure; st.checked2 = readOnly; st.count = kind; st.height = returnKey;
    } catch (Throwable t) {
      android.util.Log.w("Day", "setInputTraits: " + t);
    } finally {
      st.suppressEvents = false;
    }
  }

  public static void setLabel(View view, String text) {
    if (view instanceof DecoratedTextView) ((DecoratedTextView) view).setDayText(text);
    else ((TextView) view).setText(text);
  }
  public static void setLabelAlignment(View view, int alignment) {
    TextView tv = (TextView) view;
    // Alignment 3 justifies the text on API 26 and later only. It returns without touching the
    // text alignment.
    if (alignment == 3) {
      if (Build.VERSION.SDK_INT >= 26) tv.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
      return;
    }
    tv.setTextAlignment(alignment == 1 ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_VIEW_END);
  }
  /**
   * Without a color, the default colors of a fresh TextView from ctx are restored.
   */
  public static void setLabelColor(View view, int color, boolean has) { TextView tv = (TextView) view; if (has) tv.setTextColor(color); else tv.setTextColor(new TextView(ctx).getTextColors()); }
  public static void setLabelFeatures(View view, String features) {
    ((TextView) view).setFontFeatureSettings(features == null || features.isEmpty() ? null : features);
  }
  public static void setLabelFont(View view, float size, int weight, boolean italic, String family, boolean monospacedDigit) {
    TextView tv = (TextView) view;
    // This replaces any settings made by setLabelFeatures, so call order matters.
    tv.setFontFeatureSettings(monospacedDigit ? "tnum" : null);
    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size);
    android.graphics.Typeface base = android.graphics.Typeface.DEFAULT;
    if ("monospace".equals(family)) base = android.graphics.Typeface.MONOSPACE;
    else if (family != null && !family.isEmpty()) base = resolveFont(family);
    // Before API 28 only bold or regular exist. A weight of 600 or more becomes bold, and 500
    // stays regular.
    if (android.os.Build.VERSION.SDK_INT >= 28)
      tv.setTypeface(android.graphics.Typeface.create(base, weight, italic));
    else tv.setTypeface(android.graphics.Typeface.create(base, (weight >= 600 ? android.graphics.Typeface.BOLD : 0) | (italic ? android.graphics.Typeface.ITALIC : 0)));
    if (tv instanceof DecoratedTextView) ((DecoratedTextView) tv).refreshScaledText();
  }
  public static void setLabelParagraph(View view, int maxLines, int ellipsize, float letterSpacing, float lineSpacing) {
    if (view instanceof DecoratedTextView) {
      ((DecoratedTextView) view).setDayStyle(maxLines, ellipsize, letterSpacing, lineSpacing);
      return;
    }
    if (!(view instanceof TextView)) return;
    ((TextView) view).setLetterSpacing(letterSpacing);    // em
    // A maxLines of zero or less leaves the current limit unchanged.
    if (maxLines > 0) setTextMaxLines(view, maxLines);
  }
  public static void setLabelReportsSelection(View view, long labelId) {
    if (view instanceof DecoratedTextView) ((DecoratedTextView) view).setSelectionReportHandle(labelId);
  }
  public static void setLabelSecondary(View view, boolean secondary) {
    TextView tv = (TextView) view;
    if (!secondary) {
      tv.setTextColor(new TextView(ctx).getTextColors());
      return;
    }
    TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
    ColorStateList color = attrs.getColorStateList(0);
    // The TypedArray must be recycled after reading. A null color keeps the current one.
    attrs.recycle();
    if (color != null) tv.setTextColor(color);
  }
  public static void setLabelSingleLine(View view) {
    if (view instanceof DecoratedTextView) {
      ((DecoratedTextView) view).setDaySingleLine(true);
      return;
    }
    TextView tv = (TextView) view;
    tv.setSingleLine(true);
    tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
  }
  public static void setImageBitmap(View view, long handle) {
    if (!(view instanceof ImageView)) return;
    Bitmap bm = bitmaps.get(handle);
    if (bm != null) ((ImageView) view).setImageBitmap(bm);
  }

  public static void setImageName(View view, String name) {
    if (!(view instanceof ImageView)) return;
    Drawable d = loadDrawable(ctx, name);
    // A null or empty name clears the image. mutate keeps later tinting from changing other users
    // of the same drawable.
    if (d == null && name != null && !name.isEmpty()) return;   // unresolved name: keep the current image
    ((ImageView) view).setImageDrawable(d == null ? null : d.mutate());
  }
  public static void setImageBytes(View view, byte[] data) {
    if (!(view instanceof ImageView) || data == null) return;
    // If decoding fails, the current image stays.
    Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bm != null) ((ImageView) view).setImageBitmap(bm);
  }
  public static void setImageTint(View view, int c) {
    if (!(view instanceof ImageView)) return;   // the tint applies to image views only
    DayBridge.tintImage((ImageView) view, c);
  }

  /** Rich text: rebuild a Spannable from the parallel typed-run arrays. */
  public static void setLabelRuns(View view, long labelId, String text, int[] starts, int[] ends,
      int[] styleFlags, int[] fgs, int[] bgs, int[] scales, String links, int[] decorations) {
    TextView tv = (TextView) view;
    SpannableString ss = new SpannableString(text);
    String[] linkArr = links.isEmpty() ? new String[0] : links.split("\u001f", -1);
    boolean anyLink = false;
    for (int i = 0; i < starts.length; i++) {
      // Offsets are clamped to 0 <= s <= e <= length, and empty runs are skipped. With a length of
      // 5, a run from 3 to 9 becomes 3 to 5. styleFlags and ends must be at least as long as
      // starts, while fgs and bgs are read only when their flag is set.
      int s = Math.max(0, Math.min(starts[i], text.length()));
      int e = Math.max(s, Math.min(ends[i], text.length()));
      if (s == e) continue;
      int f = styleFlags[i];
      boolean bold = (f & 1) != 0, italic = (f & 2) != 0;
      if (bold && italic) ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      else if (bold) ss.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      else if (italic) ss.setSpan(new StyleSpan(Typeface.ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 4) != 0) ss.setSpan(new android.text.style.TypefaceSpan("monospace"), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 8) != 0) ss.setSpan(new android.text.style.StrikethroughSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x10) != 0) ss.setSpan(new android.text.style.ForegroundColorSpan(fgs[i]), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x20) != 0) ss.setSpan(new android.text.style.BackgroundColorSpan(bgs[i]), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x40) != 0) ss.setSpan(new android.text.style.UnderlineSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // OpenType features of the run, comma-joined
      String feats = ((f & 0x1000) != 0 ? "tnum," : "") + ((f & 0x400) != 0 ? "smcp," : "")
          + ((f & 0x800) != 0 ? "onum," : "");
      if (!feats.isEmpty())
        ss.setSpan(new DecoratedTextView.FontFeatureSpan(feats.substring(0, feats.length() - 1)),
            s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Scales are in thousandths, so 1500 means 1.5 times. A value of 1000, a value of zero or
      // less, or a missing entry adds no span.
      if (i < scales.length && scales[i] != 1000 && scales[i] > 0)
        ss.setSpan(new android.text.style.RelativeSizeSpan(scales[i] / 1000.0f), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (i < linkArr.length && !linkArr[i].isEmpty()) {
        String target = linkArr[i];
        ss.setSpan(new android.text.style.ClickableSpan() {
          // 27: link tapped
          @Override public void onClick(View widget) { nativeOnEvent(labelId, 27, 0.0, target); }
        }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        anyLink = true;
      }
    }
    if (tv instanceof DecoratedTextView) {
      DecoratedTextView d = (DecoratedTextView) tv;
      d.setDayText(ss);
      d.setDecorations(decorations);
    } else {
      tv.setText(ss);
    }
    // The movement method is left as it is when no run has a link.
    if (anyLink) tv.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public static void setLauncherShortcuts(String encoded) {
    if (!canSetLauncherShortcuts() || ctx == null) return;
    try {
      String[] entries = encoded.isEmpty() ? new String[0] : encoded.split("\u001e", -1);
      Context app = ctx.getApplicationContext();
      ShortcutManager sm = app.getSystemService(ShortcutManager.class);
      if (sm == null) return;
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      ComponentName component = launch == null ? null : launch.getComponent();
      if (component == null) return;
      String scheme = urlScheme(app);
      // Manifest shortcuts count against the per-activity limit, and the result never drops below
      // 0.
      int max = Math.max(0, sm.getMaxShortcutCountPerActivity() - sm.getManifestShortcuts().size());
      int icon = app.getApplicationInfo().icon;
      List<ShortcutInfo> shortcuts = new ArrayList<>();
      for (int i = 0; i < entries.length && shortcuts.size() < max; i++) {
        String[] parts = entries[i].split("\u001f", -1);
        String path = parts[0];
        String label = parts.length > 1 ? parts[1] : "";
        String uri = scheme == null ? path : scheme + "://" + path;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(component);
        // When both label and path are empty, the entry is skipped. Its index is still used, so
        // ids and ranks can have gaps.
        if (label.isEmpty()) label = path;   // no title: fall back to the path
        if (label.isEmpty()) continue;
        // The id depends only on position, so each call replaces the shortcut at the same place.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(app, "day_dynamic_" + i)
            .setShortLabel(label).setLongLabel(label).setIntent(intent).setRank(i);
        if (icon != 0) builder.setIcon(Icon.createWithResource(app, icon));
        shortcuts.add(builder.build());
      }
      // setDynamicShortcuts replaces the whole dynamic set, and an empty list removes them all.
      if (!sm.setDynamicShortcuts(shortcuts)) Log.w("Day", "setDynamicShortcuts was rate-limited");
    } catch (Throwable t) {
      Log.e("Day", "setLauncherShortcuts failed", t);
    }
  }

  public static void setListCellHeight(View view, int height) {
    // Non-positive heights and views without layout params are ignored. The params are reassigned
    // only on a change, which avoids extra layout requests.
    if (view == null || height <= 0) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    if (lp != null && lp.height != height) {
      lp.height = height;
      view.setLayoutParams(lp);
    }
  }

  public static void setNavMenuBadges(View view, String icons, String tints, String badges) {
    try {
      // Only the nearest NavHostLayout gets the badges, even when view is not a NavMenuView.
      for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
        if (p instanceof NavHostLayout) {
          if (!((NavHostLayout) p).hasOwnBadges(view)) ((NavHostLayout) p).setBadges(badges);
          break;
        }
      }
      if (!(view instanceof NavMenuView)) return;
      List items = navMenuItems((NavMenuView) view);
      String[] iconArr = icons.isEmpty() ? new String[0] : icons.split("\u001f", -1);
      String[] tintArr = tints.isEmpty() ? new String[0] : tints.split("\u001f", -1);
      String[] badgeArr = badges.isEmpty() ? new String[0] : badges.split("\u001f", -1);
      float density = ctx.getResources().getDisplayMetrics().density;
      for (int i = 0; i < items.size(); i++) {
        MenuItem item = (MenuItem) items.get(i);
        Drawable icon = i < iconArr.length ? loadDrawable(ctx, iconArr[i]) : null;
        String badge = i < badgeArr.length ? badgeArr[i] : "";
        TextView label = new TextView(ctx);
        label.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
        label.setTextColor(ThemeColorResolver.resolve(view, ThemeColors.badgeTextColor));
        label.setText(badge);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        // Without an icon the item shows only the badge label, even when it is empty.
        if (icon == null) {
          item.setActionView(label);
          continue;
        }
        Drawable mutated = icon.mutate();
        long tint = 0L;
        if (i < tintArr.length) {
          // The tint is parsed as a long so unsigned ARGB values above Integer.MAX_VALUE still
          // parse. The int cast keeps the low 32 bits. Empty or unparsable text gives 0, which
          // means no tint.
          try { tint = Long.parseLong(tintArr[i].trim()); } catch (NumberFormatException e) { tint = 0L; }
        }
        ImageView image = new ImageView(ctx);
        image.setImageDrawable(mutated);
        // This is 18 dp, so a density of 2.0 gives 36 px.
        int size = (int) (18.0f * density);
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
        if (tint != 0L) image.setImageTintList(ColorStateList.valueOf((int) tint));
        if (badge.isEmpty()) {
          item.setActionView(image);
        } else {
          // badge text followed by the icon
          LinearLayout row = new LinearLayout(ctx);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(label);
          ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(size, size);
          params.setMarginStart((int) (6.0f * density));
          row.addView(image, params);
          item.setActionView(row);
        }
      }
    } catch (Throwable t) { Log.e("Day", "nav menu badges skipped", t); }
  }

  public static void setNavMenuSelected(View view, int index) {
    try {
      if (view instanceof NavMenuView) {
        NavMenuView nav = (NavMenuView) view;
        if (index < 0) { for (MenuItem it : (List<MenuItem>) navMenuItems(nav)) it.setChecked(false); }
        else { MenuItem it = nav.getMenu().findItem(0x1000000 + index); if (it != null) nav.setCheckedItem(it); }
      }
    } catch (Throwable t) { android.util.Log.e("Day", "nav menu selection skipped", t); }
  }

  public static void setNavMenuTints(View view, String tints) {
    try {
      if (view instanceof NavMenuView) {
        List items = navMenuItems((NavMenuView) view);
        String[] tintArr = tints.isEmpty() ? new String[0] : tints.split("\u001f", -1);
        // The loop stops at the shorter of items and tints. Unparsable or zero tints leave the
        // icon unchanged.
        for (int i = 0; i < items.size() && i < tintArr.length; i++) {
          Drawable icon = ((MenuItem) items.get(i)).getIcon();
          if (icon == null) continue;
          long tint;
          try { tint = Long.parseLong(tintArr[i].trim()); } catch (NumberFormatException e) { continue; }
          if (tint == 0L) continue;
          icon.setTint((int) tint);
        }
      }
    } catch (Throwable t) { Log.e("Day", "nav menu tints skipped", t); }
  }
}
