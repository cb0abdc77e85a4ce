/*
 * Replays drawing content, given as a flat array of nine-double records plus a string list and an
 * optional path buffer, onto an Android View, and renders the same records into an offscreen
 * bitmap or a multi-page PDF. setContent stores the arrays and picks a layer type, and onDraw
 * scales by display density and hands them to DrawState.drawOps. drawOps walks the records in
 * order, so state records (line style, font, gradient, shadow, blend, transform, instance offsets,
 * source rect) change how later drawing records are painted. Input goes the other way: touches
 * focus the view, key events pass through dispatchKey, and IME edits pass through a
 * BaseInputConnection, all reported to DayBridge by view handle. The static pendingKeys map,
 * shared by all views, pairs each reported key down with its key up.
 */
package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Each instance is bound to one native view handle. Its content arrays are replaced together by
 * setContent and read by onDraw.
 */
public class DayCanvasView extends View {
    /**
     * Passed to every DayBridge call and used as the key into pendingKeys.
     */
    public final long viewHandle;
    /**
     * Nine doubles per record: slot 0 the type, slots 1..7 the arguments a..g, slot 8 the color. A
     * trailing partial record is never read.
     */
    public double[] drawOps = new double[0];
    /**
     * Consumed in order by the records that take a string: 7, 11, 12, 14, 15, 16, 18, 19, and 17
     * when it clips to a path or polygon.
     */
    public String[] texts = new String[0];
    /**
     * Path buffer. Polygon records read x,y pairs from it and path records read a command stream;
     * each record gives its own offset and count.
     */
    public double[] paths = new double[0];
    // Set when the content has blend records (25); onDraw then composites
    // the drawing into an offscreen layer.
    public boolean hasLayer = false;
    /**
     * One instance per view, kept across frames so its path cache, blur filter and alpha mask
     * survive between draws.
     */
    public final DrawState drawer = new DrawState();

    // Keys held down on each view (by native handle): key code to the key
    // string sent on key down, so the matching key up can be reported.
    public static final java.util.HashMap<Long, android.util.SparseArray<String>>
            pendingKeys = new java.util.HashMap<>();

    // Named keys are always sent as key events, never as text.
    public static final java.util.Set<String> namedKeys = new java.util.HashSet<>(
            java.util.Arrays.asList(
                    "ArrowLeft", "ArrowRight", "ArrowUp", "ArrowDown",
                    "Enter", "Tab", "Escape", "Backspace", "Delete",
                    "Home", "End", "PageUp", "PageDown", "Insert",
                    "F1", "F2", "F3", "F4", "F5", "F6",
                    "F7", "F8", "F9", "F10", "F11", "F12"));

    /**
     * Focusable in touch mode, so a touch that calls requestFocus can give the view focus and let
     * hardware keys reach onKeyDown.
     */
    public DayCanvasView(Context context, long handle) {
        super(context);
        viewHandle = handle;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The focused surface shouldn't paint a focus highlight. API 26.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
            setRevealOnFocusHint(false);
        }
    }

    /** The last PDF export failure's description. */
    public static String exportError() { return lastError; }

    // Blend ordinals (1..7) as Porter-Duff modes, used below API 29.
    public static final android.graphics.PorterDuff.Mode[] blendModes = {
            null, android.graphics.PorterDuff.Mode.MULTIPLY, android.graphics.PorterDuff.Mode.SCREEN, android.graphics.PorterDuff.Mode.OVERLAY, android.graphics.PorterDuff.Mode.DARKEN,
            android.graphics.PorterDuff.Mode.LIGHTEN, android.graphics.PorterDuff.Mode.ADD, android.graphics.PorterDuff.Mode.DST_OUT,
    };
    /**
     * Index 0 stays null, so setXfermode(null) for ordinal 0 removes any transfer mode and
     * restores normal drawing.
     */
    public static final android.graphics.PorterDuffXfermode[] xfermodes =
            new android.graphics.PorterDuffXfermode[blendModes.length];
    static {
        // Starts at 1 because blendModes[0] is null and has no Porter-Duff mode.
        for (int i = 1; i < blendModes.length; i++)
            xfermodes[i] = new android.graphics.PorterDuffXfermode(blendModes[i]);
    }
    /**
     * Cursor over a text string in which only the space character separates tokens; tabs and
     * commas are not skipped. position advances only past what was consumed, and parsedValue holds
     * the number from the last successful parseNumber.
     */
    public static final class PathDataParser {
        public final String source;
        public int position = 0;
        public double parsedValue;

        public PathDataParser(String data) {
            source = data;
        }

        /**
         * Returns whether any input remains after the spaces, which callers use as their loop
         * condition.
         */
        public boolean skipSpaces() {
            int length = source.length();
            while (position < length && source.charAt(position) == ' ') {
                position++;
            }
            return position < length;
        }

        /**
         * Skips the rest of a bad token up to the next space, so parsing can resume at the
         * following token.
         */
        public void skipToSeparator() {
            int length = source.length();
            while (position < length && source.charAt(position) != ' ') {
                position++;
            }
        }

        /**
         * Parses sign, integer digits, an optional fraction and an optional exponent starting at
         * position. On failure it returns false and leaves position unchanged. Example "-12.5e2":
         * mantissa 125, exponent -1 after the fraction, +2 from "e2" gives 1, so value 1250 and
         * parsedValue -1250.
         */
        public boolean parseNumber() {
            int length = source.length();
            int index = position;
            // Optional sign.
            boolean negative = false;
            if (index < length
                    && (source.charAt(index) == '-' || source.charAt(index) == '+')) {
                negative = source.charAt(index) == '-';
                index++;
            }
            long mantissa = 0;
            int digits = 0;
            int exponent = 0;
            boolean digitsFound = false;

            while (index < length) {
                char ch = source.charAt(index);
                if (ch < '0' || ch > '9') {
                    break;
                }
                // At most 18 significant digits go into the long mantissa; 10^18 still fits in a
                // long, so the mantissa can't overflow.
                if (digits < 18) {
                    mantissa = mantissa * 10 + (ch - '0');
                    digits++;
                } else {
                    // Integer digits past 18 are dropped but counted in the exponent, so magnitude
                    // is kept: a 20-digit integer keeps its first 18 digits with exponent 2.
                    exponent++;
                }
                index++;
                digitsFound = true;
            }

            // A dot counts only when a digit follows it, so "5." parses as 5 and leaves position
            // on the dot, while ".5" parses as 0.5.
            if (index + 1 < length
                    && source.charAt(index) == '.'
                    && source.charAt(index + 1) >= '0'
                    && source.charAt(index + 1) <= '9') {
                index++;
                while (index < length) {
                    char ch = source.charAt(index);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    // Fraction digits past the 18th are dropped without changing the exponent,
                    // since they lie below the kept precision.
                    if (digits < 18) {
                        mantissa = mantissa * 10 + (ch - '0');
                        digits++;
                        exponent--;
                    }
                    index++;
                    digitsFound = true;
                }
            }

            // A lone sign or a token with no digits fails here, before position moves.
            if (!digitsFound) {
                return false;
            }

            // An 'e' with no digits after it is not consumed: "2e" parses as 2 and leaves position
            // on the 'e'.
            if (index < length
                    && (source.charAt(index) == 'e' || source.charAt(index) == 'E')) {
                int exponentStart = index + 1;
                boolean explicitNegative = false;
                if (exponentStart < length
                        && (source.charAt(exponentStart) == '-'
                                || source.charAt(exponentStart) == '+')) {
                    explicitNegative = source.charAt(exponentStart) == '-';
                    exponentStart++;
                }

                int exponentValue = 0;
                boolean exponentDigits = false;
                while (exponentStart < length
                        && source.charAt(exponentStart) >= '0'
                        && source.charAt(exponentStart) <= '9') {
                    // Capping the exponent at 400 keeps the int from overflowing; 10^400 already
                    // lies beyond double range, so the result is still infinity or zero.
                    exponentValue = Math.min(
                            exponentValue * 10 + (source.charAt(exponentStart) - '0'),
                            400);
                    exponentStart++;
                    exponentDigits = true;
                }
                if (exponentDigits) {
                    exponent += explicitNegative ? -exponentValue : exponentValue;
                    index = exponentStart;
                }
            }

            // Powers up to 10^22 are exact in a double, so for those the mantissa is scaled by one
            // exact multiply or divide; larger exponents use Math.pow.
            double value = mantissa;
            if (exponent < 0) {
                // Negative exponents divide by the exact power rather than multiply by an inexact
                // 10^-n.
                if (-exponent <= 22) {
                    value /= POWERS_OF_TEN[-exponent];
                } else {
                    value *= Math.pow(10.0, exponent);
                }
            } else if (exponent > 0) {
                value *= exponent <= 22
                        ? POWERS_OF_TEN[exponent]
                        : Math.pow(10.0, exponent);
            }
            parsedValue = negative ? -value : value;
            position = index;
            return true;
        }

        public boolean consumeChar(char expected) {
            if (position < source.length() && source.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Holds 10^0 through 10^22, each built by repeated exact multiplication by 10.
         */
        public static final double[] POWERS_OF_TEN = new double[23];
        static {
            double value = 1.0;
            for (int i = 0; i < POWERS_OF_TEN.length; i++, value *= 10.0) {
                POWERS_OF_TEN[i] = value;
            }
        }
    }

    // Build a Path from the path buffer: 0 move, 1 line, 2 quad, 3 cubic, 4 close.
    public static Path buildPath(double[] pathData, int offset, int count, int fillRule) {
        // The path buffer's layout: a command code, then 2 values for move and line, 4 for quad, 6
        // for cubic and none for close.
        Path path = new Path();
        // Fill rule 1 selects even-odd; any other value selects nonzero winding.
        path.setFillType(fillRule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        // A negative offset starts reading at 0, but end is still offset plus count, so the range
        // shrinks rather than shifts.
        int index = Math.max(0, offset);
        int end = Math.min(pathData.length, offset + count);

        // A command whose arguments run past end stops the build, and the path built so far is
        // returned.
        while (index < end) {
            // The command double is truncated to int, so 1.0 and 1.9 both read as line.
            int command = (int) pathData[index++];
            if (command == 0) {
                // moveTo needs index and index+1 inside the range: with index 5 and end 7 it reads
                // slots 5 and 6.
                if (index + 1 >= end) {
                    break;
                }
                path.moveTo((float) pathData[index++], (float) pathData[index++]);
            } else if (command == 1) {
                if (index + 1 >= end) {
                    break;
                }
                path.lineTo((float) pathData[index++], (float) pathData[index++]);
            } else if (command == 2) {
                if (index + 3 >= end) {
                    break;
                }
                path.quadTo(
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++]);
            } else if (command == 3) {
                if (index + 5 >= end) {
                    break;
                }
                path.cubicTo(
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++],
                        (float) pathData[index++]);
            } else if (command == 4) {
                path.close();
            } else {
                // An unknown code stops the build, since its argument count is unknown and nothing
                // after it can be aligned.
                break;
            }
        }
        return path;
    }

    // Parse path text (M, L, Q, C and Z commands with absolute coordinates)
    // into a Path with the given fill rule.
    public static Path parsePath(String d, int fillRule) {
        // Commands and numbers are separated by spaces, as in "M 0 0 L 10 0 Z", and coordinates
        // are absolute.
        Path path = new Path();
        path.setFillType(
                fillRule == 1 ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        PathDataParser parser = new PathDataParser(d);
        float[] args = new float[6];
        // Each loop step reads one command letter; the letter needs no space before its first
        // number, so "M0 0" also works.
        while (parser.skipSpaces()) {
            char command = d.charAt(parser.position++);
            // Argument count per command: 6 for C, 4 for Q, and 2 for M and L.
            int expected = command == 'C' ? 6 : command == 'Q' ? 4 : 2;
            if (command == 'Z') {
                path.close();
                continue;
            }
            // Any other letter, lowercase included, is skipped to the next space. A number left
            // behind is then read as a command and skipped the same way, token by token.
            if (command != 'M' && command != 'L' && command != 'Q' && command != 'C') {
                parser.skipToSeparator();
                continue;
            }
            int count = 0;
            while (count < expected && parser.skipSpaces() && parser.parseNumber()) {
                args[count++] = (float) parser.parsedValue;
            }
            // A missing or unparsable argument ends parsing, and the path built so far is
            // returned.
            if (count < expected) {
                break;
            }
            // Only M, L, Q and C reach here, so the default branch is C.
            switch (command) {
                case 'M':
                    path.moveTo(args[0], args[1]);
                    break;
                case 'L':
                    path.lineTo(args[0], args[1]);
                    break;
                case 'Q':
                    path.quadTo(args[0], args[1], args[2], args[3]);
                    break;
                default:
                    path.cubicTo(
                            args[0], args[1], args[2], args[3], args[4], args[5]);
                    break;
            }
        }
        return path;
    }

    /**
     * Apply a blend ordinal (1..7) to a Paint. Day's blend modes are
     * Porter-Duff + additive Plus, which map to {@link BlendMode} on API 29+.
     */
    public abstract static class BlendModes {
        /**
         * Same ordinals as blendModes; index 0 is null, and setBlendMode(null) restores the
         * default mode.
         */
        public static final BlendMode[] BLEND_MODES = {
                null, BlendMode.MULTIPLY, BlendMode.SCREEN, BlendMode.OVERLAY, BlendMode.DARKEN,
                BlendMode.LIGHTEN, BlendMode.PLUS, BlendMode.DST_OUT,
        };
        /**
         * Called only from applyBlendMode, and only when SDK_INT is 29 or more.
         */
        public static void applyBlend(Paint paint, int mode) {
            paint.setBlendMode(BLEND_MODES[mode]);
        }
    }
    /**
     * Sets the blend mode on API 29+ and a Porter-Duff transfer mode below.
     */
    public static void applyBlendMode(Paint paint, int mode) {
        // Ordinals outside 0..7 fall back to 0, the default mode, so bad record data can't index
        // past either table.
        if (mode < 0 || mode >= xfermodes.length) mode = 0;
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            BlendModes.applyBlend(paint, mode);
        } else {
            paint.setXfermode(xfermodes[mode]);
        }
    }

    /** Map a blur σ to an Android `BlurMaskFilter` radius: Skia converts a
     *  radius to σ as radius×0.57735+0.5, so pass (σ − 0.5)/0.57735, at
     *  least 0.01; σ below 0.25 draws unblurred. */
    public static float toBlurRadius(float sigma) {
        // Example: σ 2 gives (2 − 0.5) / 0.57735 ≈ 2.6; σ 0.5 gives 0 and is raised to 0.01; σ 0.2
        // gives 0, which callers read as no blur.
        return sigma >= 0.25f ? Math.max(0.01f, (sigma - 0.5f) / 0.57735f) : 0f;
    }

    /** Last PDF export failure's description. */
    public static String lastError = "";

    /** Clear a view's pending key state when the surface loses focus. */
    public static void forgetView(long viewHandle) {
      // After this, a key up for a key held during the focus change finds no pending entry, and
      // dispatchKey returns false for it.
      pendingKeys.remove(viewHandle);
    }

    /**
     * Translate an Android key code into a `KeyEvent.key` string for a text
     * surface. Printable keys defer to `event.getUnicodeChar(metaState)`, so
     * the OS key map decides the character.
     */
    public static String textKeyName(int keyCode, KeyEvent event) {
        // Non-printing keys keep their named `KeyEvent.key` strings.
        switch(keyCode) {
            // Arrow, editing and paging keys map to fixed names before any character lookup, so
            // modifiers can't turn them into text.
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "Enter";
            case KeyEvent.KEYCODE_TAB: return "Tab";
            case KeyEvent.KEYCODE_ESCAPE: return "Escape";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
            case KeyEvent.KEYCODE_MOVE_HOME: return "Home";
            case KeyEvent.KEYCODE_MOVE_END: return "End";
            case KeyEvent.KEYCODE_PAGE_UP: return "PageUp";
            case KeyEvent.KEYCODE_PAGE_DOWN: return "PageDown";
            case KeyEvent.KEYCODE_INSERT: return "Insert";
        }
        // F1..F12 are consecutive Android key codes, so F5 maps to "F" + 5 = "F5".
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12)
            return "F" + (keyCode - KeyEvent.KEYCODE_F1 + 1);

        // Printable characters go through the unicode lookup; Meta chords
        // produce no text.
        if(event.isMetaPressed()) return null;
        // An Alt-produced character is checked first, so Alt layouts yield their alternate
        // character rather than the base one.
        String common = altKeyText(event);
        if(common != null) return common;
        // Ctrl and Alt are stripped while Shift stays, so Ctrl+Shift+A still yields "A" and the
        // modifier travels in the flags instead.
        final int ch = event.getUnicodeChar(event.getMetaState() & ~KeyEvent.META_CTRL_MASK
                                                                & ~KeyEvent.META_ALT_MASK);
        // Dead keys (the combining-accent bit) and control characters yield no key string, so the
        // event falls back to default handling.
        if(ch != 0 && (ch & KeyCharacterMap.COMBINING_ACCENT) == 0 && !Character.isISOControl(ch))
            return new String(Character.toChars(ch));
        return null;
    }

    /**
     * Resolve {@code event} to the listener's `key` for a non-text surface.
     * Arrow keys, Backspace, Delete and unmodified digits get a key string;
     * everything else returns {@code null} so normal platform behavior proceeds.
     */
    public static String rawKeyName(int keyCode, KeyEvent event) {
        // Non-text surfaces get only arrows, Backspace and Delete by name; other names such as
        // Enter or Tab return null.
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DEL: return "Backspace";
            case KeyEvent.KEYCODE_FORWARD_DEL: return "Delete";
        }

        // Any Ctrl, Alt or Meta chord returns null, so only plain or shifted digits go further.
        if(event.isCtrlPressed() || event.isAltPressed() || event.isMetaPressed()) return null;
        final int ch = event.getUnicodeChar();
        // Only the ASCII digits 0..9 are taken; every other character returns null.
        if(ch >= '0' && ch <= '9') return String.valueOf((char) ch);
        return null;
    }

    /**
     * Bit 1 is Shift, Ctrl sets bits 2 and 8 together, and bit 4 is Alt; Meta is not reported.
     * Example: Ctrl+Shift gives 1 | 2 | 8 = 11.
     */
    public static int modifierMask(KeyEvent event) {
        int flags = 0;
        if(event.isShiftPressed()) flags |= 1;
        if(event.isCtrlPressed()) flags |= 2 | 8;
        if(event.isAltPressed()) flags |= 4;
        return flags;
    }

    /**
     * The character an Alt chord (without Ctrl) produces, when it differs
     * from the key's character without Alt; null otherwise.
     */
    public static String altKeyText(KeyEvent event) {
        // Only Alt without Ctrl counts; AltGr-style chords that also report Ctrl return null.
        if(!event.isAltPressed() || event.isCtrlPressed()) return null;
        // The character with Alt applied, and Ctrl removed from the meta state.
        final int produced = event.getUnicodeChar(event.getMetaState()
                & ~KeyEvent.META_CTRL_MASK);
        // The same key's character without Alt, for comparison.
        final int base = event.getUnicodeChar(event.getMetaState()
                & ~KeyEvent.META_CTRL_MASK & ~KeyEvent.META_ALT_MASK);
        // When Alt produces nothing or the same character, the key is an Alt shortcut, not Alt
        // text.
        if(produced == 0 || produced == base) return null;
        if((produced & KeyCharacterMap.COMBINING_ACCENT) != 0
                || Character.isISOControl(produced)) return null;
        return new String(Character.toChars(produced));
    }

    /**
     * Route a raw key event to this surface as a key event (29), or as text
     * (36) for printable input when the surface handles text. Returns true if
     * an event was sent.
     */
    public static boolean dispatchKey(long handle, int keyCode, KeyEvent event) {
        // Only down and up actions are handled; any other action returns false and takes the
        // default path.
        final boolean isUp = event.getAction() == KeyEvent.ACTION_UP;
        final boolean isDown = event.getAction() == KeyEvent.ACTION_DOWN;
        if(!isUp && !isDown) return false;

        // Key state is kept per view handle, because pendingKeys is static and shared by all
        // views.
        final java.util.HashMap<Long, android.util.SparseArray<String>>
                keysByView = pendingKeys;
        // May be null when this view has no keys held.
        android.util.SparseArray<String> pending = keysByView.get(handle);
        // A key up is reported only when its down was taken, and it reuses the string stored at
        // the down, so the up matches the down even if modifiers changed in between.
        if(isUp) {
            final String key = pending == null ? null : pending.get(keyCode);
            if(key == null) return false;
            pending.remove(keyCode);
            // Bit 0x200 marks the event as a key up; the modifiers come from the up event itself.
            DayBridge.nativeOnEvent(handle, 29,
                    (double) (modifierMask(event) | 0x200), key);
            return true;
        }

        // A repeat is forwarded only if the first down of that key was taken, and it is checked
        // before asking native whether keys are handled.
        final boolean repeat = event.getRepeatCount() > 0;
        if(repeat && (pending == null || pending.get(keyCode) == null)) return false;
        if(!DayBridge.nativeHandlesKeys(handle)) return false;
        // Bit 0x100 marks an auto-repeat.
        final int flags = modifierMask(event) | (repeat ? 0x100 : 0);
        final String key;
        // Surfaces that handle keys but not text get only the small rawKeyName set.
        if(!DayBridge.nativeHandlesText(handle)) {
            key = rawKeyName(keyCode, event);
            if(key == null) return false;
            DayBridge.nativeOnEvent(handle, 29, (double) flags, key);
        } else {
            key = textKeyName(keyCode, event);
            if(key == null) return false;
            final int mods = modifierMask(event);
            // True when the key string is exactly what Alt produced, such as a layout's Alt
            // character.
            final boolean altText = event.isAltPressed()
                    && key.equals(altKeyText(event));
            // The first branch must come first, since Alt sets bit 4 and would otherwise match the
            // next test. Alt text goes as text (36) with only Shift kept. Named keys or any Ctrl
            // or Alt bit (mask 14 = 2|4|8) go as key events (29). Other printable characters go as
            // text (36). Example: Ctrl+C yields "c" with mods 10; 10 & 14 is nonzero, so it is
            // sent as key event 29.
            if(altText)
                DayBridge.nativeOnEvent(handle, 36, (double) ((mods & 1) | (repeat ? 0x100 : 0)), key);
            else if(namedKeys.contains(key) || (mods & 14) != 0)
                DayBridge.nativeOnEvent(handle, 29, (double) (mods | (repeat ? 0x100 : 0)), key);
            else
                DayBridge.nativeOnEvent(handle, 36, (double) (mods | (repeat ? 0x100 : 0)), key);
        }
        // Only the first down is recorded, so its key up can be reported; a second down of the
        // same key without an up overwrites the entry.
        if(!repeat) {
            if(pending == null) keysByView.put(handle, pending = new android.util.SparseArray<>());
            pending.put(keyCode, key);
        }
        return true;
    }

    public static String[] splitStrings(String joined) {
        return joined == null || joined.isEmpty() ? new String[0] : joined.split("\u001F", -1);
    }

    // Render the replay once into an off-screen ARGB_8888 bitmap stored under
    // `id`; returns the error text on failure, else null.
    public static String renderBitmap(
            long id,
            double[] drawOps,
            String joined,
            double[] pathData,
            int width,
            int height,
            double scale) {
        // Any RuntimeException or OutOfMemoryError becomes the returned error text, and nothing is
        // stored under id.
        try {
            // A width or height below 1 makes createBitmap throw IllegalArgumentException, which
            // is caught and returned as text.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Only the given scale is applied here, not the display density that onDraw uses.
            canvas.scale((float) scale, (float) scale);
            // A fresh DrawState, so no path cache, blur filter or alpha mask is shared with any
            // view.
            new DrawState().drawOps(canvas, drawOps, splitStrings(joined), pathData);
            DayBridge.bitmaps.put(id, bitmap);
        } catch (RuntimeException | OutOfMemoryError error) {
            // String.valueOf gives the throwable's class name and message.
            return String.valueOf(error);
        }
        return null;
    }

    /**
     * Writes one PDF page per entry of primitiveCounts. Each count is a number of doubles taken in
     * turn from drawOps, nine per record, and textCounts does the same for texts; sizes holds a
     * width and height per page. Example: primitiveCounts {18, 9} gives page 1 the first two
     * records and page 2 the third. No path buffer is passed, so path and polygon records build
     * from their text. Returns null on failure, with the reason left in lastError.
     */
    public static byte[] renderPdf(
            double[] drawOps,
            int[] primitiveCounts,
            String joined,
            int[] textCounts,
            double[] sizes) {
        // The text list is split once and then sliced per page.
        String[] texts = splitStrings(joined);
        android.graphics.pdf.PdfDocument document = new android.graphics.pdf.PdfDocument();
        try {
            // One DrawState is reused for every page, so its path cache carries over from page to
            // page.
            DrawState drawer = new DrawState();
            int textOffset = 0;
            int primitiveOffset = 0;
            for (int page = 0; page < primitiveCounts.length; page++) {
                // Page sizes are rounded to whole points, at least 1 each.
                int width = Math.max(1, (int) Math.round(sizes[page * 2]));
                int height = Math.max(1, (int) Math.round(sizes[page * 2 + 1]));
                android.graphics.pdf.PdfDocument.Page pdfPage = document.startPage(
                        new android.graphics.pdf.PdfDocument.PageInfo.Builder(
                                width, height, page + 1).create());
                // Math.min clamps both ends of each slice, so short arrays give shorter or empty
                // slices instead of an out-of-range index.
                drawer.draw(
                        pdfPage.getCanvas(),
                        Arrays.copyOfRange(drawOps,
                                Math.min(primitiveOffset, drawOps.length),
                                Math.min(primitiveOffset + primitiveCounts[page], drawOps.length)),
                        Arrays.copyOfRange(texts,
                                Math.min(textOffset, texts.length),
                                Math.min(textOffset + textCounts[page], texts.length)));
                // Each page must be finished before the next startPage.
                document.finishPage(pdfPage);
                // Offsets advance by the full counts even when the slices above were clamped.
                primitiveOffset += primitiveCounts[page];
                textOffset += textCounts[page];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.writeTo(bytes);
            return bytes.toByteArray();
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            // Kept for exportError().
            lastError = String.valueOf(error);
            return null;
        } finally {
            // The document is closed on every path, after writeTo on success and after a failure.
            document.close();
        }
    }

    /** A touch landing on the surface focuses it so keys arrive, when the
     *  surface handles keys. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Focus is requested only on the first touch down, only while unfocused, and only for
        // surfaces that handle keys.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !isFocused()
                && DayBridge.nativeHandlesKeys(viewHandle)) requestFocus();
        // The touch is still dispatched normally after any focus request.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Stores the arrays as given and scans the record types to choose the layer type before asking
     * for a redraw.
     */
    public void setContent(double[] drawOps, String joinedStrings, double[] path) {
        this.drawOps = drawOps;
        texts = splitStrings(joinedStrings);
        paths = path;
        // Shadow records (24) need a software layer below SDK 28; blend
        // records (25) need an offscreen layer in onDraw.
        boolean software = false;
        boolean hasLayer = false;
        // Walks only whole records, reading their type slot.
        for (int index = 0; index + 8 < drawOps.length; index += 9) {
            if ((int) drawOps[index] == 24) { software = true; }
            else if ((int) drawOps[index] == 25) { hasLayer = true; }
        }
        this.hasLayer = hasLayer;
        // Shadow records get a software layer only below SDK 28; on newer versions no layer type
        // is set.
        final int wanted = software && android.os.Build.VERSION.SDK_INT < 28
                ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE;
        // setLayerType is called only on a change, so repeated content updates don't rebuild the
        // layer.
        if (getLayerType() != wanted) setLayerType(wanted, null);
        // Schedules onDraw with the new content.
        invalidate();
    }

    /**
     * The offscreen layer is saved before the density scale, so its bounds are the view's full
     * size in device pixels.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // drawOps are in top-left logical-point space; scale the device canvas
        // once so BlurMaskFilter radii stay in logical px.
        final float density = getResources().getDisplayMetrics().density;
        // Blend records composite into an offscreen layer.
        final int layer = hasLayer
                ? canvas.saveLayer(0f, 0f, getWidth(), getHeight(), null) : -1;
        // The save and restore keep the density scale from leaking past this draw.
        canvas.save();
        canvas.scale(density, density);
        // DrawState restores its own saves only through records 9, so the restore below removes
        // any save left open by the content.
        drawer.drawOps(canvas, drawOps, texts, paths);
        canvas.restore();
        // Composites the layer, with any blended drawing, back onto the view's canvas.
        if (layer >= 0) canvas.restoreToCount(layer);
    }

    /**
     * Holds the state carried between records during one replay. drawOps resets the dash, font,
     * gradient, shadow, blend, transform and offset state at the start of each call, while the
     * caches (pathCache, blurFilter, alpha mask) persist across calls.
     */
    public static final class DrawState {
        /**
         * One paint shared by all primitives; each record sets its color, style, stroke and shader
         * before drawing.
         */
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * True only for the record right after a line-style record (18), which then draws with
         * that record's cap, join, miter and dashes.
         */
        public boolean dashed = false;
        public int lineCap = 0;
        public int lineJoin = 0;
        public float miterLimit = 10f;
        public float dashPhase = 0f;
        /**
         * Null means the dash text was empty or failed to parse, so the line is solid.
         */
        public float[] dashIntervals = null;
        /**
         * True only for the record right after a font record (19).
         */
        public boolean hasTypeface = false;
        public int fontWeight = 0;
        public boolean italic = false;
        public String fontFamily = "";
        /**
         * True only for the record right after a source-rect record (23); images read the four src
         * fields while it is set.
         */
        public boolean hasSourceRect = false;
        public float srcLeft = 0f;
        public float srcTop = 0f;
        public float srcWidth = 0f;
        public float srcHeight = 0f;
        /**
         * Set on each drawOps call; null (PDF export) makes path records fall back to their text.
         */
        public double[] pathData;
        /**
         * Keyed by the id in slot 1 of path and polygon records, and shared by both builders. Id 0
         * is never cached. The whole map is cleared once it holds more than 512 entries.
         */
        public final java.util.HashMap<Long, Path> pathCache = new java.util.HashMap<>();
        /**
         * Set by a gradient record (14) and cleared by applyGradient after one shape uses it.
         */
        public boolean gradientActive = false;
        public int gradientType = 0; // 0=linear, 1=radial, 2=conic
        public int[] gradientColors = new int[0];
        public float[] gradientPositions = new float[0];
        /**
         * Gradient geometry as fractions of a shape's bounds. Linear runs from (gradientCx,
         * gradientCy) to (gradientP, gradientEndY). Radial has center (cx, cy) and radius p in a
         * unit square stretched over the bounds. Conic has center (cx, cy) and rotation p in
         * degrees.
         */
        public float gradientCx, gradientCy, gradientP, gradientEndY;
        // Shadow set by records (24): color, blur σ and offset.
        public int color = 0;
        public float shadowBlur = 0f;
        public float shadowDx = 0f;
        public float shadowDy = 0f;
        /**
         * Filter built by blurFilter for lastSigma; the starting value of -1 forces a build on
         * first use.
         */
        public MaskFilter blurFilter;
        public float lastSigma = -1f;
        // Blend ordinal (25), the cached alpha mask of the last image shadow,
        // and the transform accumulated from records (10).
        public int blendMode = 0;
        /**
         * The mask is reused while the source bitmap (by identity), alphaSigma and the crop in
         * alphaBounds all match.
         */
        public Bitmap alphaMask;
        public float alphaSigma;
        public Bitmap alphaSource;
        /**
         * Mirrors the record-10 matrices concatenated on the canvas since the start of the replay
         * or the last restore, so shadows can undo them.
         */
        public final Matrix transform = new Matrix();
        /**
         * One entry per save record (8); popped by restore records (9).
         */
        public final java.util.ArrayList<SavedState> stateStack = new java.util.ArrayList<>();
        /**
         * Holds only shadow, blend and transform; line style, font and gradient are not restored
         * by record 9.
         */
        public static final class SavedState {
            public int color;
            public float shadowBlur, shadowDx, shadowDy;
            public int blendMode;
            public final Matrix transform = new Matrix();
        }

        /**
         * Receives the mask's top-left offset from extractAlpha, negative when a blur widens the
         * mask beyond the tile.
         */
        public final int[] alphaOffset = new int[2]; // reusable out-param for extractAlpha
        public final Rect alphaBounds = new Rect(); // source rect of the cached mask

        // Offset of the current instance (records 20/21) while a primitive is
        // repeated.
        public float offsetX = 0f;
        public float offsetY = 0f;

        // Reusable shadow paint, paths and matrices.
        public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        public final Path scratchPath = new Path();
        public final Path fillPath = new Path();
        /**
         * Rebuilt on each shadow as transform followed by the instance offset, matching what the
         * canvas has applied since the replay began.
         */
        public final Matrix layerMatrix = new Matrix(); // per-draw: transform ∘ translate(off)
        /**
         * Inverse of layerMatrix; shadows concatenate it to return to the untransformed space.
         */
        public final Matrix inverseMatrix = new Matrix();

        /**
         * Replays records with no path buffer, so path records build from their strings.
         */
        public void draw(Canvas canvas, double[] drawOps, String[] texts) {
            drawOps(canvas, drawOps, texts, null);
        }

        /**
         * Runs the records in order, with each drawing record using the state left by the records
         * before it.
         */
        public void drawOps(Canvas canvas, double[] opData, String[] strings, double[] path) {
            // Path records read this buffer through loadCachedPath and buildCachedPath.
            pathData = path;
            // Reset per-frame state so a primitive doesn't inherit the previous one.
            dashed = false; hasTypeface = false; gradientActive = false;
            color = 0; shadowBlur = 0f; shadowDx = 0f; shadowDy = 0f; blendMode = 0;
            transform.reset(); stateStack.clear(); offsetX = 0f; offsetY = 0f;
            // The paint's blend mode is reset too, since the blend ordinal field alone doesn't
            // change the paint.
            applyBlendMode(paint, 0);
            // Instance offsets: record 20 starts a batch of the given count and
            // records 21 fill it; the next primitive is drawn once per offset.
            final java.util.ArrayList<float[]> offsetBuffer = new java.util.ArrayList<>();
            // Number of offsets the current batch still accepts from records 21.
            int pendingCount = 0;
            // Next unread entry in strings; each string-taking record advances it by one.
            int nextText = 0;
            // Steps by nine doubles; a trailing partial record is never read.
            for (int op = 0; op + 8 < opData.length; op += 9) {
                final int type = (int) opData[op];
                final float a = (float) opData[op + 1], b = (float) opData[op + 2],
                        c = (float) opData[op + 3], d = (float) opData[op + 4],
                        e = (float) opData[op + 5], f = (float) opData[op + 6],
                        g = (float) opData[op + 7];
                // Bitmap ids (slot 5) and path keys (slot 1) are read from the doubles, not from
                // these floats, so ids above 2^24 stay exact.
                // The color slot goes through long before int so ARGB values above 0x7FFFFFFF keep
                // their low 32 bits: 4278190080.0 becomes 0xFF000000. A direct double-to-int cast
                // would saturate at Integer.MAX_VALUE. This local shadows the field `color`, which
                // holds the shadow color.
                final int color = (int) (long) opData[op + 8];

                // Set on every record, including state records that draw nothing.
                paint.setColor(color);
                // Only the record right after a line-style record gets its cap, join, miter and
                // dash; every other record gets the Android defaults.
                if (dashed) {
                    paint.setStrokeCap(lineCap == 1 ? Paint.Cap.ROUND : lineCap == 2 ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
                    paint.setStrokeJoin(lineJoin == 1 ? Paint.Join.ROUND : lineJoin == 2 ? Paint.Join.BEVEL : Paint.Join.MITER);
                    paint.setStrokeMiter(miterLimit);
                    paint.setPathEffect(dashIntervals != null ? new DashPathEffect(dashIntervals, dashPhase) : null);
                } else {
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStrokeJoin(Paint.Join.MITER);
                    paint.setStrokeMiter(10f);
                    paint.setPathEffect(null);
                }
                // A pending gradient keeps the shader until the shape that consumes it.
                if (!gradientActive)
                    paint.setShader(null);

                if (type == 20) {
                    // beginInstances (count): a fresh batch; (21) fills it.
                    offsetBuffer.clear();
                    // The count is truncated to int; offsets past it are dropped.
                    pendingCount = (int) a;
                    continue;
                }
                if (type == 21) {
                    // Up to four x,y offsets per record, until the count is reached.
                    float[] xs = {a, c, e, g}, ys = {b, d, f, (float) opData[op + 8]};
                    // Example: count 5 over two records 21, where the first adds four offsets and
                    // the second adds one, ignoring its last three pairs.
                    for (int k = 0; k < 4 && offsetBuffer.size() < pendingCount; k++)
                        offsetBuffer.add(new float[] {xs[k], ys[k]});
                    continue;
                }
                // Draw once per buffered offset, or once without an offset;
                // every repeat reads the same strings.
                final int textStart = nextText;
                // Without a batch the record runs once, untranslated.
                final int repeats = offsetBuffer.isEmpty() ? 1 : offsetBuffer.size();
                for (int r = 0; r < repeats; r++) {
                // Each repeat rewinds to the same strings, so a text record shows the same string
                // at every offset.
                nextText = textStart;
                if (!offsetBuffer.isEmpty()) {
                    offsetX = offsetBuffer.get(r)[0];
                    offsetY = offsetBuffer.get(r)[1];
                    // Canvas state changed by the record (a clip, transform or save) is undone by
                    // the restore after each repeat.
                    canvas.save();
                    canvas.translate(offsetX, offsetY);
                }
                switch (type) {
                    // Rect a,b,c,d is left, top, width and height. Types 0, 2 and 3 fill; 1, 4, 5
                    // and 13 stroke with width g. 0 and 1 are rects, 2 and 13 rounded rects with
                    // corner radius e, 5 an open arc from angle e sweeping f, and 3 and 4 ovals.
                    // The shadow is drawn first so it lies beneath the shape.
                    case 0: case 1: case 2: case 3: case 4: case 5: case 13: { // rects, rounded rects, ovals and arcs
                        boolean fill = type == 0 || type == 2 || type == 3;
                        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
                        if (!fill) paint.setStrokeWidth(g);
                        RectF rect = new RectF(a, b, a + c, b + d);
                        if (shadowApply()) {
                            scratchPath.rewind();
                            if (type == 0 || type == 1) scratchPath.addRect(rect, Path.Direction.CW);
                            else if (type == 2 || type == 13) scratchPath.addRoundRect(rect, e, e, Path.Direction.CW);
                            else if (type == 5) scratchPath.addArc(rect, e, f);
                            else scratchPath.addOval(rect, Path.Direction.CW);
                            drawWithShadow(canvas, scratchPath);
                        }
                        // The gradient is fitted to this shape's rect.
                        if (gradientActive) applyGradient(rect);
                        if (type == 0 || type == 1) canvas.drawRect(rect, paint);
                        else if (type == 2 || type == 13) canvas.drawRoundRect(rect, e, e, paint);
                        else if (type == 5) canvas.drawArc(rect, e, f, false, paint); // open arc
                        else canvas.drawOval(rect, paint);
                        // The shader is cleared so it can't carry over to the next primitive.
                        paint.setShader(null);
                        break;
                    }
                    // A stroked line from (a,b) to (c,d) with width g.
                    case 6: { // line
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(g);
                        if (shadowApply()) {
                            scratchPath.rewind();
                            scratchPath.moveTo(a, b);
                            scratchPath.lineTo(c, d);
                            drawWithShadow(canvas, scratchPath);
                        }
                        // The gradient spans the line's bounding box, built from the endpoints in
                        // either order.
                        if (gradientActive) applyGradient(new RectF(Math.min(a,c), Math.min(b,d), Math.max(a,c), Math.max(b,d)));
                        canvas.drawLine(a, b, c, d, paint);
                        paint.setShader(null);
                        break;
                    }
                    // Position a,b, size d and packed anchor f; the string comes from strings.
                    case 7: { // text
                        final String text = nextText < strings.length ? strings[nextText++] : "";
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(d);
                        paint.setTypeface(hasTypeface ? DayBridge.typeface(fontFamily, fontWeight, italic) : null);
                        // Metrics are read after the size and typeface are set, so they belong to
                        // this text.
                        final Paint.FontMetrics metrics = paint.getFontMetrics();
                        // Packed anchor = x_align*4 + vertical: x 0 origin/1 center/2
                        // trailing; b is the text's 0 top/1 middle/2 baseline/3 bottom.
                        final int anchor = (int) f;
                        // Example: anchor 6 gives xAlign 1 (centered) and vertical 2 (baseline).
                        final int xAlign = anchor / 4;
                        final int baseline = anchor % 4;
                        float x = a;
                        if (xAlign != 0) {
                            // The measured width shifts x left by half the width for center, or by
                            // the whole width for trailing.
                            final float ew = paint.measureText(text);
                            x = a + (xAlign == 1 ? -ew / 2f : -ew);
                        }
                        // Ascent is negative, so b - ascent puts the top at b. With ascent -12 and
                        // descent 4: top gives y = b + 12, middle y = b + 4, bottom y = b - 4.
                        float y = b - metrics.ascent;                          // top
                        if (baseline == 1) y = b - (metrics.ascent + metrics.descent) / 2f; // middle
                        else if (baseline == 2) y = b;                          // baseline
                        else if (baseline == 3) y = b - metrics.descent;        // bottom
                        if (shadowApply()) {
                            // The text outline at the same position gives the shadow its shape.
                            paint.getTextPath(text, 0, text.length(), x, y, scratchPath);
                            drawWithShadow(canvas, scratchPath);
                        }
                        canvas.drawText(text, x, y, paint);
                        // The typeface is cleared so the next text record without a font uses the
                        // default.
                        paint.setTypeface(null);
                        break;
                    }
                    // The canvas save and the state snapshot are pushed together, so record 9 can
                    // pop both.
                    case 8: // save
                        canvas.save();
                        saveState();
                        break;
                    case 9: // restore
                        // A restore with no save of its own would pop the view's scale or offset.
                        if (stateStack.isEmpty()) break;
                        canvas.restore();
                        restoreState();
                        break;
                    // Affine matrix from slots a..f, laid out as [a c e; b d f; 0 0 1]. Example:
                    // 1,0,0,1,10,20 translates by (10,20).
                    case 10: { // transform
                        Matrix matrix = new Matrix();
                        matrix.setValues(new float[] {a, c, e, b, d, f, 0f, 0f, 1f});
                        canvas.concat(matrix);
                        // preConcat keeps transform equal to the product of the matrices the
                        // canvas has applied since the replay began.
                        transform.preConcat(matrix);
                        break;
                    }
                    // Slot 1 is the cache key, b and c the offset and count in the path buffer, g
                    // the stroke width; 11 fills and 12 strokes.
                    case 11: case 12: { // fill / stroke polygon
                        final String text = nextText < strings.length ? strings[nextText++] : "";
                        final Path shape = buildCachedPath(opData[op + 1], text, b, c);
                        // An empty polygon (no points) is skipped.
                        if (!shape.isEmpty()) {
                            if (type == 11) paint.setStyle(Paint.Style.FILL);
                            else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(g); }
                            if (shadowApply()) drawWithShadow(canvas, shape);
                            if (gradientActive) {
                                final RectF bounds = new RectF();
                                shape.computeBounds(bounds, true);
                                applyGradient(bounds);
                            }
                            canvas.drawPath(shape, paint);
                            paint.setShader(null);
                        }
                        break;
                    }
                    // Stops are space-separated "position,hexcolor" text. Colors parse through
                    // long so eight-digit ARGB fits: "0,ff0000ff 1,ffffffff" gives two stops. Type
                    // is e, geometry a..d.
                    case 14: { // parseGradient
                        final String text = nextText < strings.length ? strings[nextText++] : "";
                        gradientType = (int) e;
                        String[] entries = text.split(" ");
                        int stopCount = 0;
                        int[] gc = new int[entries.length];
                        float[] gp = new float[entries.length];
                        for (String entry : entries) {
                            int colon = entry.indexOf(',');
                            // An entry with no comma, or one at index 0, is skipped silently; a
                            // bad number is logged and skipped.
                            if (colon > 0) {
                                try {
                                    gp[stopCount] = Float.parseFloat(entry.substring(0, colon));
                                    gc[stopCount] = (int) Long.parseLong(entry.substring(colon + 1), 16);
                                    stopCount++;
                                } catch (NumberFormatException ex) { android.util.Log.w("Day", "gradient stop parse failed: " + entry, ex); }
                            }
                        }
                        // With fewer than two valid stops gradientActive keeps its value, but
                        // gradientType has already changed.
                        if (stopCount >= 2) {
                            gradientColors = Arrays.copyOf(gc, stopCount);
                            gradientPositions = Arrays.copyOf(gp, stopCount);
                            gradientCx = a; gradientCy = b; gradientP = c; gradientEndY = d;
                            gradientActive = true;
                        }
                        break;
                    }
                    // Slot 1 is the cache key, b and c the offset and count in the path buffer, e
                    // the fill rule and g the stroke width.
                    case 15: case 16: { // fillPath / strokePath
                        final String text = nextText < strings.length ? strings[nextText++] : "";
                        final Path shape = loadCachedPath(opData[op + 1], text, b, c, (int) e);
                        if (type == 15) paint.setStyle(Paint.Style.FILL);
                        else { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(g); }
                        if (shadowApply()) drawWithShadow(canvas, shape);
                        if (gradientActive) {
                            final RectF bounds = new RectF();
                            shape.computeBounds(bounds, true);
                            applyGradient(bounds);
                        }
                        canvas.drawPath(shape, paint);
                        paint.setShader(null);
                        break;
                    }
                    // The clip intersects the current clip and stays until a restore record (9),
                    // or until the end of a repeat when drawn inside an instance batch.
                    case 17: { // clipPath (f = 0 rect / 1 rounded / 2 oval / 3 path / 4 polygon)
                        Path clip = new Path();
                        switch ((int) f) {
                            case 1:
                                clip.addRoundRect(new RectF(a, b, a + c, b + d), e, e, Path.Direction.CW);
                                break;
                            case 2:
                                clip.addOval(new RectF(a, b, a + c, b + d), Path.Direction.CW);
                                break;
                            // Shapes 3 and 4 are the only clips that take a string.
                            case 3: {
                                final String text = nextText < strings.length ? strings[nextText++] : "";
                                clip = loadCachedPath(opData[op + 1], text, b, c, (int) e);
                                break;
                            }
                            case 4: {
                                final String text = nextText < strings.length ? strings[nextText++] : "";
                                clip = buildCachedPath(opData[op + 1], text, b, c);
                                break;
                            }
                            default:
                                clip.addRect(a, b, a + c, b + d, Path.Direction.CW);
                                break;
                        }
                        canvas.clipPath(clip);
                        break;
                    }
                    // The settings apply to the next record only, because dashed is cleared after
                    // any record other than 18.
                    case 18: { // setLineStyle: cap=a, join=b, miter=c, {phase=d, dashes=text}
                        final String text = nextText < strings.length ? strings[nextText++] : "";
                        lineCap = (int) a; lineJoin = (int) b; miterLimit = c; dashPhase = d;
                        String[] entries = text.trim().isEmpty() ? new String[0] : text.split(" ");
                        float[] intervals = null;
                        if (entries.length > 0) {
                            // An odd number of dashes is doubled: "4 2 1" becomes 4 2 1 4 2 1.
                            // Android's DashPathEffect needs an even count.
                            int count = entries.length % 2 == 0 ? entries.length : entries.length * 2;
                            intervals = new float[count];
                            boolean parsed = true;
                            for (int i = 0; i < count; i++) {
                                try { intervals[i] = Float.parseFloat(entries[i % entries.length]); }
                                catch (NumberFormatException ex) { parsed = false; break; }
                            }
                            // One bad number drops all dashes, while cap, join and miter still
                            // apply.
                            if (!parsed) intervals = null;
                        }
                        dashIntervals = intervals;
                        dashed = true;
                        break;
                    }
                    // The family, weight a and italic b apply to the next record only.
                    case 19: { // font (family text, weight = a, italic = b)
                        fontFamily = nextText < strings.length ? strings[nextText++] : "";
                        fontWeight = (int) a;
                        italic = b > 0.5f;
                        hasTypeface = true;
                        break;
                    }
                    // Slot 5 is read as a double, not the float e, so large bitmap ids stay exact.
                    case 22: { // image (bitmap id = e, alpha = f, dest rect (l,t,w,h) = a,b,c,d)
                        final Bitmap bitmap = DayBridge.bitmapFor((long) opData[op + 5]);
                        // A missing bitmap, or a zero, negative or NaN width or height, skips the
                        // image.
                        if (bitmap == null || !(c > 0f) || !(d > 0f)) break;
                        final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        // Opacity f is clamped to 0..1 and scaled to 0..255.
                        imagePaint.setAlpha(Math.round(Math.max(0f, Math.min(1f, f)) * 255f));
                        RectF rect = new RectF(a, b, a + c, b + d);
                        Rect src = null;
                        // The source rect is clipped to the bitmap, and the destination shrinks by
                        // the same ratio. Example: a 100×100 bitmap, src x 50 width 100, dest x 0
                        // width 200: scale 2, crop 50..100, dest 0..100.
                        if (hasSourceRect) {
                            final float cropL = Math.max(0f, srcLeft), cropT = Math.max(0f, srcTop);
                            final float cropR = Math.min(bitmap.getWidth(), srcLeft + srcWidth);
                            final float cropB = Math.min(bitmap.getHeight(), srcTop + srcHeight);
                            // A non-positive source size or an empty crop skips the image.
                            if (!(srcWidth > 0f && srcHeight > 0f) || !(cropR > cropL && cropB > cropT)) break;
                            src = new Rect(Math.round(cropL), Math.round(cropT), Math.round(cropR), Math.round(cropB));
                            final float cropScaleX = c / srcWidth, cropScaleY = d / srcHeight;
                            rect = new RectF(a + (cropL - srcLeft) * cropScaleX, b + (cropT - srcTop) * cropScaleY,
                                    a + (cropR - srcLeft) * cropScaleX, b + (cropB - srcTop) * cropScaleY);
                        }
                        // Images carry their own paint, so the blend ordinal is applied to it
                        // here.
                        applyBlendMode(imagePaint, blendMode);
                        // The image shadow follows the bitmap's alpha, scaled by the opacity f.
                        if (shadowApply())
                            drawAlphaShadow(canvas, bitmap, src, rect, f);
                        canvas.drawBitmap(bitmap, src, rect, imagePaint);
                        break;
                    }
                    // The rect applies to the next record only, which is meant to be an image
                    // (22).
                    case 23: // srcRect
                        hasSourceRect = true;
                        srcLeft = a; srcTop = b; srcWidth = c; srcHeight = d;
                        break;
                    // σ is clamped at 0. The shadow stays set until record 9 restores an earlier
                    // one or the next replay resets it.
                    case 24: // effect-shadow {dx,dy,σ,color}
                        shadowDx = a; shadowDy = b; shadowBlur = Math.max(0f, c); this.color = color;
                        break;
                    case 25: // effect-blend
                        // Ordinals outside 1..7 reset to the default mode.
                        blendMode = (a >= 1f && a <= 7f) ? (int) a : 0;
                        applyBlendMode(paint, blendMode);
                        break;
                }
                // Undoes this repeat's translate and anything the record changed on the canvas.
                if (!offsetBuffer.isEmpty()) { canvas.restore(); offsetX = 0f; offsetY = 0f; }
                }   // end repeat
                // The batch applies only to the next record that is not 20 or 21, whatever its
                // type.
                offsetBuffer.clear();
                // Each one-shot setting lives for exactly one following record.
                if (type != 18) dashed = false;
                if (type != 19) hasTypeface = false; // font stays live for a following text
                if (type != 23) hasSourceRect = false; // srcRect stays live for a following image
            }
        }

        // Build (and cache by key) a path from the path buffer, else from path text.
        public Path loadCachedPath(double key, String fallback, double offset, double count, int fillRule) {
            // The id is taken from the double slot, so ids above 2^24 stay exact.
            long id = (long) key;
            Path path = id == 0 ? null : pathCache.get(id);
            if (path != null) return path;
            // Whether the buffer exists decides the source; offset and count aren't checked for
            // sense here.
            path = pathData != null
                    ? buildPath(pathData, (int) offset, (int) count, fillRule)
                    : parsePath(fallback, fillRule);
            if (id != 0) {
                // The map is cleared whole, so it holds at most 513 entries.
                if (pathCache.size() > 512) pathCache.clear();
                pathCache.put(id, path);
            }
            return path;
        }

        // Build (and cache by key) a closed polygon from x,y pairs: from the
        // path buffer when present, else from "x,y" text separated by spaces.
        public Path buildCachedPath(double key, String fallback, double offset, double count) {
            // Shares pathCache with loadCachedPath, so ids must be unique across both kinds of
            // records.
            long id = (long) key;
            Path path = id == 0 ? null : pathCache.get(id);
            if (path != null) return path;
            path = new Path();
            boolean first = true;
            if (pathData != null) {
                // Reads x,y pairs within the clamped range; an odd trailing value is ignored.
                for (int i = (int) offset, end = Math.min(pathData.length, (int) offset + (int) count);
                     i + 1 < end; i += 2) {
                    float px = (float) pathData[i], py = (float) pathData[i + 1];
                    if (first) { path.moveTo(px, py); first = false; }
                    else path.lineTo(px, py);
                }
            } else {
                // Text form: "0,0 10,0 10,10" gives a closed triangle; a malformed token is
                // skipped.
                PathDataParser parser = new PathDataParser(fallback);
                while (parser.skipSpaces()) {
                    if (!parser.parseNumber()) { parser.skipToSeparator(); continue; }
                    float px = (float) parser.parsedValue;
                    // A pair needs a comma directly after x, with no space in between.
                    if (!parser.consumeChar(',') || !parser.parseNumber()) {
                        parser.skipToSeparator();
                        continue;
                    }
                    float py = (float) parser.parsedValue;
                    if (first) { path.moveTo(px, py); first = false; }
                    else path.lineTo(px, py);
                }
            }
            // A path with no points stays empty and unclosed, which callers check with isEmpty.
            if (!first) path.close();
            if (id != 0) {
                if (pathCache.size() > 512) pathCache.clear();
                pathCache.put(id, path);
            }
            return path;
        }

        /**
         * Example: 0x80000000 has alpha 0x80 and casts a shadow; 0x00FFFFFF casts none.
         */
        public boolean shadowApply() { return (color >>> 24) != 0; }

        // Draw the shadow of `shape` (of its stroke outline when stroking) in
        // the shadow color, blurred and offset by (shadowDx, shadowDy) in
        // untransformed space.
        public void drawWithShadow(Canvas canvas, Path shape) {
            // A stroke's shadow follows its outline, so blur and shape match the stroke width; if
            // no outline can be made, no shadow is drawn.
            if (paint.getStyle() == Paint.Style.STROKE) {
                if (!paint.getFillPath(shape, fillPath)) return;
            } else {
                fillPath.set(shape);
            }
            layerMatrix.set(transform);
            layerMatrix.preTranslate(offsetX, offsetY);
            // A transform that can't be inverted, such as a zero scale, skips the shadow.
            if (!layerMatrix.invert(inverseMatrix)) return;
            // The path is mapped from the current space into the untransformed space it is drawn
            // in below.
            fillPath.transform(layerMatrix);
            bitmapPaint.setColor(color);
            bitmapPaint.setMaskFilter(blurFilter(shadowBlur));
            applyBlendMode(bitmapPaint, blendMode);
            // Undo the current transform so offset and blur apply in
            // untransformed space; the path was mapped into that space above.
            canvas.save();
            // After the inverse, offset and blur are in untransformed units: with a transform
            // scale of 2, a shadowDx of 3 moves the shadow 3 units, not 6.
            canvas.concat(inverseMatrix);
            canvas.translate(shadowDx, shadowDy);
            canvas.drawPath(fillPath, bitmapPaint);
            canvas.restore();
        }

        // The shadow of an image, shaped by the blurred alpha of the source
        // image. `src` crops the image before it is mapped into `rect`;
        // null = whole image.
        public void drawAlphaShadow(Canvas canvas, Bitmap image, Rect src, RectF rect, float opacity) {
              // The shadow alpha is scaled by image opacity: alpha 200 at opacity 0.5 becomes 100.
              final int shadowColor = color & 0x00ffffff
                  | (Math.round((color >>> 24) * Math.max(0f, Math.min(1f, opacity))) << 24);
            if ((shadowColor >>> 24) == 0) return;
            layerMatrix.set(transform);
            layerMatrix.preTranslate(offsetX, offsetY);
            if (!layerMatrix.invert(inverseMatrix)) return;

            Bitmap mask = null;
            float scaleX = 0f;
            float scaleY = 0f;
            // Opaque bitmaps skip the mask and cast a rectangle shadow.
            if (image.hasAlpha()) {
                try {
                    int width = src != null ? src.width() : image.getWidth();
                    int height = src != null ? src.height() : image.getHeight();
                    // Destination units per source pixel, used to place the mask.
                    scaleX = rect.width() / width;
                    scaleY = rect.height() / height;
                    float[] values = new float[9];
                    layerMatrix.getValues(values);
                    // Square root of the absolute determinant of the linear part gives the
                    // transform's mean scale.
                    float avgScale = (float) Math.sqrt(Math.abs(
                            values[0] * values[4] - values[1] * values[3]));
                    // σ is halved, as in blurFilter, then divided by the total scale, so the blur
                    // in source pixels looks right on screen. Example: blur 8, transform scale 1,
                    // 100 px drawn to 200 gives 4 / 2 = 2.
                    float alphaSigma = this.shadowBlur / 2f /
                            Math.max(1e-6f, avgScale * (float) Math.sqrt(scaleX * scaleY));
                    boolean srcChanged =
                            alphaMask == null || alphaSource != image || alphaSigma != this.alphaSigma
                            || !(src != null ? alphaBounds.equals(src) : alphaBounds.isEmpty());
                    if (srcChanged) {
                        // A crop is copied into its own bitmap before extracting alpha.
                        Bitmap tile = src == null ? image
                                : Bitmap.createBitmap(image, src.left, src.top, width, height);
                        float blurRadius = DayCanvasView.toBlurRadius(alphaSigma);
                        Paint blurPaint = null;
                        if (blurRadius > 0f) {
                            blurPaint = new Paint();
                            blurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
                        }
                        // The blurred mask is larger than the tile; alphaOffset records where its
                        // top-left sits.
                        alphaMask = tile.extractAlpha(blurPaint, alphaOffset);
                        alphaSource = image;
                        this.alphaSigma = alphaSigma;
                        if (src == null) alphaBounds.setEmpty();
                        else alphaBounds.set(src);
                    }
                    mask = alphaMask;
                } catch (RuntimeException | OutOfMemoryError ignored) { }
            }
            // A mask failure or an opaque image falls back to shadowing the destination rect.
            if (mask == null) {
                // No alpha mask: cast the shadow of the destination rect.
                Paint.Style style = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                // The shadow color is swapped for the opacity-scaled one and style forced to fill,
                // since drawWithShadow reads both; both are put back afterwards.
                int savedColor = color;
                color = shadowColor;
                scratchPath.rewind();
                scratchPath.addRect(rect.left, rect.top, rect.right, rect.bottom, Path.Direction.CW);
                drawWithShadow(canvas, scratchPath);
                color = savedColor;
                paint.setStyle(style);
                return;
            }
            // The shadow offset is in untransformed units, so the inverse maps it into the current
            // space that the mask is drawn in.
            float[] vector = {shadowDx, shadowDy};
            inverseMatrix.mapVectors(vector);
            // The mask's offset and size are scaled from source pixels to destination units.
            RectF shadowRect = new RectF(
                    rect.left + alphaOffset[0] * scaleX,
                    rect.top + alphaOffset[1] * scaleY,
                    rect.left + (alphaOffset[0] + mask.getWidth()) * scaleX,
                    rect.top + (alphaOffset[1] + mask.getHeight()) * scaleY);
            shadowRect.offset(vector[0], vector[1]);
            bitmapPaint.setColor(shadowColor);
            bitmapPaint.setMaskFilter(null);
            applyBlendMode(bitmapPaint, blendMode);
            // Drawn in the current canvas space, below the image drawn after this returns.
            canvas.drawBitmap(mask, null, shadowRect, bitmapPaint);
        }

        public MaskFilter blurFilter(float sigma) {
            // The filter is rebuilt only when σ changes; radius 0 leaves no filter, so the shadow
            // is sharp.
            if (sigma != lastSigma) {
                // Cached blur filter for the shadow; the σ is halved before
                // conversion to a radius.
                float radius = DayCanvasView.toBlurRadius(sigma / 2f);
                blurFilter = radius > 0f ? new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL) : null;
                lastSigma = sigma;
            }
            return blurFilter;
        }

        /**
         * Pushed in step with canvas.save by record 8.
         */
        public void saveState() {
            SavedState state = new SavedState();
            state.color = color; state.shadowBlur = shadowBlur; state.shadowDx = shadowDx; state.shadowDy = shadowDy;
            state.blendMode = blendMode; state.transform.set(transform);
            stateStack.add(state);
        }

        /**
         * An empty stack leaves state untouched, matching the guard in record 9.
         */
        public void restoreState() {
            if (stateStack.isEmpty()) return;
            SavedState state = stateStack.remove(stateStack.size() - 1);
            color = state.color; shadowBlur = state.shadowBlur; shadowDx = state.shadowDx; shadowDy = state.shadowDy;
            blendMode = state.blendMode; transform.set(state.transform);
            // The paint's blend is reapplied, since only the ordinal was restored.
            applyBlendMode(paint, blendMode);
        }

        /**
         * Builds the shader for one shape, from fractions of its bounds.
         */
        public void applyGradient(RectF rect) {
            Shader shader;
            if (gradientType == 1) {
                // The radius is kept positive, as RadialGradient requires. The local matrix
                // stretches the unit square over the bounds, so center 0.5,0.5 with radius 0.5
                // fits the box, as an ellipse on a non-square box.
                shader = new RadialGradient(gradientCx, gradientCy, Math.max(gradientP, 0.0001f),
                        gradientColors, gradientPositions, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setScale(rect.width(), rect.height());
                matrix.postTranslate(rect.left, rect.top);
                shader.setLocalMatrix(matrix);
            } else if (gradientType == 2) {
                // The conic center is given as fractions of the bounds; the rotation gradientP is
                // in degrees around that center.
                float cx = rect.left + gradientCx * rect.width(), cy = rect.top + gradientCy * rect.height();
                shader = new SweepGradient(cx, cy, gradientColors, gradientPositions);
                Matrix matrix = new Matrix();
                matrix.setRotate(gradientP, cx, cy);
                shader.setLocalMatrix(matrix);
            } else
                shader = new LinearGradient(
                        rect.left + gradientCx * rect.width(), rect.top + gradientCy * rect.height(),
                        rect.left + gradientP * rect.width(), rect.top + gradientEndY * rect.height(),
                        gradientColors, gradientPositions, Shader.TileMode.CLAMP);
            // Linear example: bounds 0,0,100,50 with start 0,0 and end 1,0 runs from (0,0) to
            // (100,0).
            paint.setShader(shader);
            // A gradient applies to one shape only.
            gradientActive = false;
        }
    }

    // The surface is a text editor when the native side handles text.
    @Override
    public boolean onCheckIsTextEditor() {
        // Decides both soft-keyboard handling and whether onCreateInputConnection builds the text
        // connection.
        return DayBridge.nativeHandlesText(viewHandle);
    }

    /**
     * Keys the surface doesn't take fall through to the View default.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware keys and keys forwarded from the IME both come here; keys
        // the surface doesn't take keep the default behavior.
        return dispatchKey(viewHandle, keyCode, event) || super.onKeyDown(keyCode, event);
    }

    /**
     * A key up goes through dispatchKey, which sends it only if its down was taken.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchKey(viewHandle, keyCode, event) || super.onKeyUp(keyCode, event);
    }

    /**
     * Surfaces that don't handle text get the default connection.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (!DayBridge.nativeHandlesText(viewHandle))
            return super.onCreateInputConnection(outAttrs);
        // Asks the IME for plain text without suggestions.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        // No extract UI and no fullscreen, so editing stays on the surface.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // With fullEditor true, the connection keeps an Editable that IME text lands in before
        // being flushed.
        return new BaseInputConnection(this, true) {
            // Send whatever the IME has put into the editable as text (36).
            public final void flushEditable() {
                // The editable may be null, in which case there is nothing to flush.
                final Editable editable = getEditable();
                if (editable == null) return;
                // Snapshot then clear, so text is sent only once.
                final String current = editable.toString();
                // The editable is cleared before the event is sent, so each character reaches
                // native once.
                editable.clear();
                if (!current.isEmpty())
                    DayBridge.nativeOnEvent(viewHandle, 36, 0.0, current);
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // The base class applies the commit to the editable first; the flush then sends
                // it.
                final boolean result = super.commitText(text, newCursorPosition);
                flushEditable();
                return result;
            }

            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // With text still pending, deletions edit the editable itself.
                CharSequence editable = getEditable();
                if(editable != null && editable.length() > 0)
                    return super.deleteSurroundingText(before, after);
                // With an empty editable, deletions become Backspace / Delete key events.
                for(int i = 0; i < before; i++)
                    DayBridge.nativeOnEvent(viewHandle, 29, 0, "Backspace");
                // Each deleted unit becomes one Delete key event, after the Backspace events.
                for(int i = 0; i < after; i++)
                    DayBridge.nativeOnEvent(viewHandle, 29, 0, "Delete");
                return true;
            }

            @Override
            public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                CharSequence editable = getEditable();
                if(editable != null && editable.length() > 0)
                    return super.deleteSurroundingTextInCodePoints(before, after);
                // With an empty editable, code-point counts are passed on as repeat counts of
                // Backspace and Delete.
                return deleteSurroundingText(before, after);
            }

            @Override
            public boolean finishComposingText() {
                // Composed text is flushed once composition ends.
                final boolean result = super.finishComposingText();
                flushEditable();
                return result;
            }

            @Override
            public boolean performEditorAction(int action) {
                // Any editor action flushes text and then sends Enter.
                flushEditable();
                DayBridge.nativeOnEvent(viewHandle, 29, 0.0, "Enter");
                return true;
            }

            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Pending text is flushed before the key, so native sees them in the order typed.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    flushEditable();
                    return DayCanvasView.this.onKeyDown(event.getKeyCode(), event);
                }
                // The result of onKeyUp is not used; sendKeyEvent returns true for ups and any
                // other action.
                if(event.getAction() == KeyEvent.ACTION_UP)
                    DayCanvasView.this.onKeyUp(event.getKeyCode(), event);
                return true;
            }
        };
    }

    // Focus changes are reported to the native side; a text surface shows the
    // soft keyboard on focus and hides it on blur.
    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocused) {
        // Pending keys are cleared before the focus event is sent.
        super.onFocusChanged(focused, direction, previouslyFocused);
        // Focus moving off this surface clears its pending keys.
        if (!focused) forgetView(viewHandle);
        // Focus event (16), number = focused.
        DayBridge.nativeOnEvent(viewHandle, 16, focused ? 1.0 : 0.0, null);
        // Only text surfaces touch the soft keyboard.
        if(!DayBridge.nativeHandlesText(viewHandle)) return;
        final InputMethodManager manager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // No input method service means no keyboard to show or hide.
        if (manager == null) return;
        // The flags argument 0 requests the keyboard without extra options.
        if (focused) manager.showSoftInput(this, 0);
        else {
            // Restarts the input so the IME drops its state for this view, then hides the
            // keyboard.
            manager.restartInput(this);
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
