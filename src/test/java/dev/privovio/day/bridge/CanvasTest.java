package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import dev.privovio.day.stub.NativeCore;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterOutputStream;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J12: the canvas draws its display list, takes focus and keys, and renders bitmaps and PDFs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasTest {

    static final double RED = 0xFFFF0000L, BLUE = 0xFF0000FFL, GREEN = 0xFF00FF00L;

    /** One nine-slot record: type, a..g, color. */
    static double[] op(double type, double a, double b, double c, double d, double e, double f, double g, double color) {
        return new double[] {type, a, b, c, d, e, f, g, color};
    }

    static double[] ops(double[]... records) {
        double[] all = new double[records.length * 9];
        for (int i = 0; i < records.length; i++) System.arraycopy(records[i], 0, all, i * 9, 9);
        return all;
    }

    static String events() {
        return NativeCore.events.stream().filter(e -> e.startsWith("event")).collect(Collectors.joining("\n"));
    }

    static void key(View v, int action, int code) {
        long t = SystemClock.uptimeMillis();
        v.dispatchKeyEvent(new KeyEvent(t, t, action, code, 0));
    }

    @Test
    public void drawsTheDisplayListAndReportsFocusAndKeys() {
        NativeCore.reset();
        DayActivity activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        View canvas = DayBridge.makeCanvas(5L);
        DayBridge.addChild(activity.root, canvas);
        DayBridge.setFrame(canvas, 0, 0, 100, 100, null, null);
        // A red rect, then blue text "Hi" with its top at y 50.
        DayBridge.setCanvasOps(canvas, ops(op(0, 10, 10, 30, 20, 0, 0, 0, RED), op(7, 50, 50, 0, 30, 0, 0, 0, BLUE)), "Hi", null);
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(25, 20));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(5, 5));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(60, 45));
        assertTrue(count(drawn, 50, 50, 50, 30, Color.BLUE) > 20);

        // A touch focuses a surface that takes keys; keys go out as key (29) or text (36) events.
        NativeCore.keyHandles.add(5L);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        key(canvas, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        key(canvas, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT);
        // A surface that takes no text names no letters.
        key(canvas, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        NativeCore.textHandles.add(5L);
        key(canvas, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        key(canvas, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Losing focus forgets held keys: their ups are not reported.
        canvas.clearFocus();
        key(canvas, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        assertEquals("event 5 kind=16 value=1.0 text=null\n"
                + "event 5 kind=29 value=0.0 text=ArrowLeft\n"
                + "event 5 kind=29 value=512.0 text=ArrowLeft\n"
                + "event 5 kind=36 value=0.0 text=a\n"
                + "event 5 kind=29 value=0.0 text=Enter\n"
                + "event 5 kind=16 value=0.0 text=null", events());
    }

    static int count(Bitmap b, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) if (b.getPixel(i, j) == color) n++;
        return n;
    }

    @Test
    public void rendersBitmapsWithExactIdsAndPathKeys() {
        // Ids and keys above 2^24, which a float can't hold exactly.
        long id = (1L << 24) + 1, key = 1L << 24;
        assertNull(DayCanvasView.renderBitmap(id, ops(op(0, 0, 0, 4, 4, 0, 0, 0, GREEN)), "", null, 4, 4, 1));
        Bitmap decoy = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        decoy.eraseColor(Color.BLUE);
        DayBridge.bitmaps.put(id - 1, decoy);
        // At scale 2: the image in the top left quarter, two paths from their text beside and below.
        double[] drawing = ops(op(22, 0, 0, 5, 5, id, 1, 0, 0),
                op(15, key, 0, 0, 0, 0, 0, 0, RED), op(15, key + 1, 0, 0, 0, 0, 0, 0, BLUE));
        assertNull(DayCanvasView.renderBitmap(7L, drawing,
                "M5 0 L10 0 L10 5 L5 5 Z\u001fM0 5 L5 5 L5 10 L0 10 Z", null, 20, 20, 2));
        Bitmap out = DayBridge.bitmapFor(7L);
        assertEquals(Color.GREEN, out.getPixel(5, 5));
        assertEquals(Color.RED, out.getPixel(15, 5));
        assertEquals(Color.BLUE, out.getPixel(5, 15));
        assertEquals(Color.TRANSPARENT, out.getPixel(15, 15));
        // A restore with no save of its own keeps the scale.
        assertNull(DayCanvasView.renderBitmap(9L, ops(op(9, 0, 0, 0, 0, 0, 0, 0, 0), op(0, 0, 0, 5, 5, 0, 0, 0, GREEN)), "", null, 20, 20, 2));
        assertEquals(Color.GREEN, DayBridge.bitmapFor(9L).getPixel(8, 8));
        // A size the bitmap can't have gives the failure's text.
        assertNotNull(DayCanvasView.renderBitmap(8L, new double[0], "", null, 0, 10, 1));
    }

    @Test
    public void rendersOnePdfPagePerSize() throws Exception {
        byte[] pdf = DayCanvasView.renderPdf(ops(op(0, 0, 0, 100, 50, 0, 0, 0, RED), op(0, 0, 0, 60, 40, 0, 0, 0, BLUE)),
                new int[] {9, 9}, "", new int[] {0, 0}, new double[] {100, 50, 59.6, 40});
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/Count 2"));
        assertTrue(text.contains("/MediaBox [0 0 100 50]"));
        assertTrue(text.contains("/MediaBox [0 0 60 40]"));
        // Each page shows its own part of the display list.
        assertEquals(0xFF0000, firstPixel(pdf, text, 0));
        assertEquals(0x0000FF, firstPixel(pdf, text, 1));

        assertNull(DayCanvasView.renderPdf(new double[0], new int[] {0}, "", new int[] {0}, new double[0]));
        assertTrue(DayCanvasView.exportError().contains("ArrayIndexOutOfBounds"));
    }

    /** The RGB of the first pixel of the page's image stream. */
    static int firstPixel(byte[] pdf, String text, int page) throws Exception {
        int at = 0;
        for (int i = 0; i <= page; i++) at = text.indexOf("/Subtype /Image", at + 1);
        int start = text.indexOf("stream\n", at) + 7;
        int length = Integer.parseInt(text.substring(text.indexOf("/Length ", at) + 8).split(" ")[0]);
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        try (InflaterOutputStream z = new InflaterOutputStream(rgb)) {
            z.write(pdf, start, length);
        }
        byte[] b = rgb.toByteArray();
        return (b[0] & 0xFF) << 16 | (b[1] & 0xFF) << 8 | (b[2] & 0xFF);
    }
}
