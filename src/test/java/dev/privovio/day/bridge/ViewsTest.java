/*
 * Robolectric tests that build views through the static DayBridge calls and check where they land,
 * what they draw, what they report and how they animate. Native graphics mode makes drawing
 * produce real pixels, so surfaces and labels are checked by sampling a bitmap. Each test starts
 * from a reset NativeCore and a freshly set-up DayActivity whose root hosts the views. place,
 * idle, render and px are used in that order: add and frame a view, run the main looper so layout
 * happens, draw with a 20 px margin so borders and shadows outside the bounds can be sampled, then
 * read pixels in view coordinates.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import dev.privovio.day.stub.NativeCore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** J2 containers, J3 surfaces, J4 labels, J5 images, J20 animation, J22 read-back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Recreated before every test; its root is the parent that place attaches top-level views to.
     */
    DayActivity activity;

    @Before
    public void start() {
        // Reset comes before the activity is built so startup runs against a clean stub; the clear
        // afterwards leaves only the events the test itself causes.
        NativeCore.reset();
        activity = Robolectric.buildActivity(DayActivity.class).setup().get();
        NativeCore.events.clear();
    }

    /**
     * Adds before framing, so the frame is set on a view that already has its parent; null for the
     * last two arguments applies the frame at once, with no animation.
     */
    static <T extends View> T place(View parent, T child, int x, int y, int w, int h) {
        DayBridge.addChild(parent, child);
        DayBridge.setFrame(child, x, y, w, h, null, null);
        return child;
    }

    /**
     * Runs main-looper tasks due within ms, including animator frames; idle(0) runs only what is
     * due now, such as a pending layout pass.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Draws the view into a bitmap with a 20 px margin around it. */
    static Bitmap render(View v) {
        // 40 extra pixels give a 20 px margin on every side, so a 100 by 100 card renders into 140
        // by 140 and a shadow offset past the right edge can still be read.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth() + 40, v.getHeight() + 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(20, 20);
        v.draw(canvas);
        return bitmap;
    }

    /** The pixel at view coordinates (x, y) of a render. */
    static int px(Bitmap b, int x, int y) {
        // Adds the same 20 px that render translated by, so (0, 0) is the view's top-left corner.
        return b.getPixel(x + 20, y + 20);
    }

    @Test
    public void containersPlaceChildrenAtTheirFrames() {
        View box = place(activity.root, DayBridge.makeContainer(), 10, 20, 300, 200);
        View a = place(box, DayBridge.makeLabel("A"), 5, 6, 50, 20);
        View b = place(box, DayBridge.makeContainer(), 0, 30, 40, 40);
        idle(0);
        // Child positions are relative to their parent, so a's absolute left is 10 + 5 = 15 and
        // its top is 20 + 6 = 26.
        assertEquals(15, box.getLeft() + a.getLeft());
        assertEquals(26, box.getTop() + a.getTop());
        assertEquals(50, a.getWidth());

        DayBridge.moveChild(box, b, 0);
        // Children go from [a, b] to [b, a] and then, with the negative index, back to [a, b]; the
        // assertion shows a negative index moves the child to the front.
        DayBridge.moveChild(box, a, -3);
        ShapeLayout group = (ShapeLayout) box;
        assertSame(a, group.getChildAt(0));
        // Another parent's child is appended; an index past the end appends.
        View c = place(activity.root, DayBridge.makeContainer(), 0, 0, 10, 10);
        DayBridge.moveChild(box, c, 0);
        assertSame(c, group.getChildAt(2));
        // From [a, b, c], index 9 lies past the end, so a moves to the back: [b, c, a].
        DayBridge.moveChild(box, a, 9);
        assertSame(a, group.getChildAt(2));
        // Only the child is passed; it is detached from whichever parent holds it.
        DayBridge.removeChild(b);
        assertNull(b.getParent());
        // A new frame on a view already placed shows in getLeft and getWidth only after the layout
        // pass that idle runs.
        DayBridge.setFrame(c, 7, 8, 9, 10, null, null);
        idle(0);
        assertEquals(7, c.getLeft());
        assertEquals(9, c.getWidth());
    }

    @Test
    public void surfacesDrawFillCornersBorderGradientAndShadow() {
        ShapeLayout card = place(activity.root, new ShapeLayout(activity), 20, 20, 100, 100);
        // Lays the card out first so it has a size when it is styled and drawn.
        idle(0);
        // fill, fill color, 4 radii, border color and width, shadow color, blur, offset, no gradient
        DayBridge.setSurfaceStyle(card, new double[] {1, 0xFFFF0000L, 20, 20, 20, 20,
                0xFF0000FFL, 4, 0xFF000000L, 0, 10, 10, 0, 0, 0, 0, 0, 0}, true);
        Bitmap b = render(card);
        assertEquals(Color.RED, px(b, 50, 50));
        assertEquals(Color.BLUE, px(b, 1, 50));
        // (1, 1) lies outside the 20 px corner arc, and the surface clips to its outline, so the
        // pixel stays fully transparent.
        assertEquals(0, px(b, 1, 1));
        // x = 105 is 5 px past the right edge, inside the black shadow that the 10 px offset
        // pushes out.
        assertEquals(Color.BLACK, px(b, 105, 50));
        assertTrue(card.getClipToOutline());

        // A linear gradient from red at the left to blue at the right.
        DayBridge.setSurfaceGradient(card, new double[] {2, 0, 0, 0, 1, 0, 0, 0xFFFF0000L, 1, 0xFF0000FFL});
        b = render(card);
        // Only dominance is checked, since the exact blend depends on where the sample falls along
        // the gradient.
        assertTrue(Color.red(px(b, 10, 50)) > 200 && Color.blue(px(b, 90, 50)) > 200);
        // Where the gradient was blue (x = 90), a plain fill now shows green, so setting a fill
        // replaces the gradient.
        DayBridge.setSurfaceFill(card, Color.GREEN, true);
        assertEquals(Color.GREEN, px(render(card), 90, 50));
        DayBridge.resetSurface(card);
        assertEquals(0, px(render(card), 50, 50));

        // Plain surfaces: a rounded one clips.
        View plain = DayBridge.makeContainer();
        DayBridge.setSurface(plain, Color.RED, true, 8, false);
        // The radius argument, 8, becomes the drawable's single corner radius.
        assertEquals(8f, ((GradientDrawable) plain.getBackground()).getCornerRadius(), 0f);
        assertEquals(Color.RED, (int) DayBridge.backgroundColor(plain));
        assertTrue(plain.getClipToOutline());
        DayBridge.setSectionCard(plain, 12);
        assertNotNull(DayBridge.backgroundColor(plain));
        // A window surface always clips; its fill follows hasFill.
        View window = DayBridge.makeContainer();
        DayBridge.setWindowSurface(window, 0, false);
        // hasFill false leaves the drawable with no color at all, not a transparent one.
        assertNull(((GradientDrawable) window.getBackground()).getColor());
        assertTrue(window.getClipToOutline());
    }

    @Test
    public void labelsShowRunsAndDecorationsAndReportLinksAndSelection() {
        DecoratedTextView label = place(activity.root, (DecoratedTextView) DayBridge.makeLabel(""), 0, 0, 300, 40);
        // From here on, this label's link and selection events carry 8 as their first field.
        DayBridge.setLabelReportsSelection(label, 8);
        // "héllo" bold, "link" (run end past the text) a link; an underline decoration in red.
        DayBridge.setLabelRuns(label, 8, "h\u00e9llo link", new int[] {0, 6}, new int[] {5, 99},
                new int[] {1, 0}, new int[2], new int[2], new int[] {1000, 1000}, "\u001fday://x",
                new int[] {0, 5, 8, 0xFFFF0000, 0});
        idle(0);
        Spanned text = (Spanned) label.getText();
        assertEquals(1, text.getSpans(0, 5, StyleSpan.class).length);
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The link run asked to end at 99, but "héllo link" is 10 characters, so the span is
        // clamped to the text's end.
        assertEquals(10, text.getSpanEnd(link));
        Bitmap b = render(label);
        int red = 0;
        // Counts strongly red, mostly opaque pixels; the text itself is not red, so more than 20
        // of them can only come from the red decoration.
        for (int i = 0; i < b.getWidth() * b.getHeight(); i++) {
            int c = b.getPixel(i % b.getWidth(), i / b.getWidth());
            if (Color.red(c) > 150 && Color.green(c) < 60 && Color.alpha(c) > 150) red++;
        }
        assertTrue(red > 20);

        Layout layout = label.getLayout();
        // Offset 8 falls inside "link" (characters 6 to 10); 2 px above the first baseline is
        // inside the glyphs, so a down and an up 50 ms apart land on the link as a tap.
        float x = label.getTotalPaddingLeft() + layout.getPrimaryHorizontal(8);
        float y = label.getTotalPaddingTop() + layout.getLineBaseline(0) - 2;
        long t = SystemClock.uptimeMillis();
        label.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        label.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
        // The report reads 1,4 for characters 1 to 3, which matches UTF-8 byte offsets, since é
        // takes two bytes.
        Selection.setSelection((Spannable) label.getText(), 1, 3);
        idle(0);
        // (The tap on the link also selects it, reported as such.)
        assertTrue(NativeCore.events.contains("event 8 kind=27 value=0.0 text=day://x"));
        assertEquals("event 8 kind=12 value=0.0 text=day:text-selected:1,4",
                NativeCore.events.get(NativeCore.events.size() - 1));
        // One line with a middle ellipsis; no limit again with zero lines.
        DayBridge.setLabelParagraph(label, 1, 2, 0, 0);
        assertEquals(TextUtils.TruncateAt.MIDDLE, label.getEllipsize());
        DayBridge.setLabelParagraph(label, 0, 0, 0, 0);
        // Zero lines lifts the limit entirely, leaving the TextView's unlimited default.
        assertEquals(Integer.MAX_VALUE, label.getMaxLines());

        // Centred, and right to left, the text leaves the left edge; start (0) ends justification.
        View centred = DayBridge.makeLabel("ab"), rtl = DayBridge.makeLabel("ab"), start = DayBridge.makeLabel("ab");
        DayBridge.setLabelAlignment(centred, 1);
        DayBridge.setViewDirection(rtl, true);
        DayBridge.setLabelAlignment(start, 3);
        DayBridge.setLabelAlignment(start, 0);
        place(activity.root, centred, 0, 50, 300, 40);
        place(activity.root, rtl, 0, 100, 300, 40);
        place(activity.root, start, 0, 150, 300, 40);
        idle(0);
        // Centred "ab" in a 300 px line ends a little past the middle, within 20 px of 150;
        // right-to-left text ends at the right edge.
        assertEquals(150, ((DecoratedTextView) centred).getLayout().getLineRight(0), 20);
        assertEquals(300, ((DecoratedTextView) rtl).getLayout().getLineRight(0), 1);
        assertEquals(0, ((DecoratedTextView) start).getLayout().getLineLeft(0), 0);
        assertEquals(Layout.JUSTIFICATION_MODE_NONE, ((DecoratedTextView) start).getJustificationMode());
    }

    @Test
    public void imagesComeFromNamesFilesAndBytes() throws Exception {
        // The third argument becomes the image's tint.
        ImageView named = (ImageView) DayBridge.makeImage("day_symbol_check__bold", 0, 0xFF00FF00);
        assertNotNull(named.getDrawable());
        assertEquals(0xFF00FF00, named.getImageTintList().getDefaultColor());

        // A 40 by 20 red PNG, reused below for the handle, file and byte paths.
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        // Decoding keeps the bitmap under handle 7 and reports its width and height first.
        assertEquals("40,20,1", DayBridge.imageDecode(7, bytes));
        ImageView held = (ImageView) DayBridge.makeImageBitmap(7, 1);
        assertEquals(40, held.getDrawable().getIntrinsicWidth());
        // Fitting 40 by 20 into a 10 by 10 bound keeps the aspect ratio: a quarter scale gives 10
        // by 5.
        byte[] jpeg = DayBridge.imageEncode(7, "jpeg", -1, 10, 10);
        Bitmap small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals("10x5", small.getWidth() + "x" + small.getHeight());
        DayBridge.imageRelease(7);
        // After release, handle 7 holds nothing, so encoding returns null.
        assertNull(DayBridge.imageEncode(7, "png", 0, 0, 0));

        File file = new File(activity.getCacheDir(), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        ImageView fromFile = (ImageView) DayBridge.makeImage(file.getAbsolutePath(), 2, 0);
        assertEquals(40, fromFile.getDrawable().getIntrinsicWidth());
        ImageView fromBytes = (ImageView) DayBridge.makeImageBytes(bytes, 0);
        assertEquals(20, fromBytes.getDrawable().getIntrinsicHeight());
        // An unknown name or undecodable bytes keep the image; no name clears it.
        DayBridge.setImageName(fromFile, "file://elsewhere" + file.getAbsolutePath());
        DayBridge.setImageName(fromFile, "no_such_image");
        DayBridge.setImageBytes(fromFile, new byte[] {1, 2, 3});
        assertEquals(40, fromFile.getDrawable().getIntrinsicWidth());
        // A "file:" prefix followed by an existing path loads that file.
        DayBridge.setImageName(fromBytes, "file:" + file.getAbsolutePath());
        assertEquals(40, fromBytes.getDrawable().getIntrinsicWidth());
        DayBridge.setImageName(fromFile, null);
        assertNull(fromFile.getDrawable());
    }

    @Test
    public void animationsFollowKeyframesAndEndOnTheTarget() {
        View v = place(activity.root, DayBridge.makeContainer(), 0, 0, 100, 100);
        idle(0);
        // The same spec animates opacity, transform and frame alike; idle(200) below runs all of
        // them to their ends.
        int[] spec = {100, 0, 0, 0};
        DayBridge.setOpacity(v, 0f, spec, null);
        DayBridge.setTransform(v, 40, 0, 1, 1, 0, spec, new float[] {0, 0.25f, 1});
        DayBridge.setFrame(v, 100, 0, 100, 100, spec, null);
        // Opacity, transform and frame run in slots 0, 1 and 2; each is put at 40 %.
        for (ValueAnimator a : Arrays.copyOf(DayBridge.animatorsByView.get(v), 3)) a.setCurrentFraction(0.4f);
        // Alpha goes from 1 to 0, so at 40 % it is 1 − 0.4 = 0.6.
        assertEquals(0.6f, v.getAlpha(), 0.001f);
        // The keyframes reach a quarter of the way at half time.
        assertEquals(8f, v.getTranslationX(), 0.001f);
        // The frame's left is read through the root's child bounds; moving from 0 to 100, it is 40
        // at 40 %.
        assertEquals(40, activity.root.getChildBounds(v)[0]);
        idle(200);
        assertEquals(0f, v.getAlpha(), 0f);
        assertEquals(40f, v.getTranslationX(), 0f);
        assertEquals(100, v.getLeft());

        // A replaced animation never applies its own end.
        DayBridge.setOpacity(v, 1f, spec, null);
        // A null spec sets 0.3 at once and cancels the running animation toward 1, whose end would
        // otherwise overwrite it.
        DayBridge.setOpacity(v, 0.3f, null, null);
        idle(200);
        assertEquals(0.3f, v.getAlpha(), 0f);
        // A view taken out of the window gets no more steps and jumps to the end.
        DayBridge.setOpacity(v, 0.8f, spec, null);
        ValueAnimator opacity = DayBridge.animatorsByView.get(v)[0];
        opacity.setCurrentFraction(0.5f);
        DayBridge.removeChild(v);
        opacity.setCurrentFraction(0.9f);
        // Opacity runs from 0.3 to 0.8; at the 0.5 fraction set before removal it is 0.55, and the
        // later 0.9 step is ignored.
        assertEquals(0.55f, v.getAlpha(), 0.001f);
        idle(0);
        assertEquals(0.8f, v.getAlpha(), 0f);
        // A fill animates from the current fill color.
        View fill = place(activity.root, DayBridge.makeContainer(), 0, 0, 10, 10);
        DayBridge.setSurfaceFill(fill, Color.BLACK, true);
        DayBridge.animateSurfaceFill(fill, Color.WHITE, true, spec, null);
        // Fill animations run in slot 3, after the opacity, transform and frame slots.
        DayBridge.animatorsByView.get(fill)[3].setCurrentFraction(0.5f);
        // (ArgbEvaluator blends in linear light: half way is 0xBA, not 0x80.)
        assertEquals(0xFFBABABA, (int) DayBridge.backgroundColor(fill));
        idle(200);
        assertEquals(Color.WHITE, (int) DayBridge.backgroundColor(fill));
    }

    @Test
    public void readBackReportsWhatIsDisplayed() {
        View card = place(activity.root, DayBridge.makeContainer(), 30, 40, 100, 50);
        DayBridge.setSurfaceFill(card, Color.BLACK, true);
        DayBridge.setOpacity(card, 0.5f, null, null);
        DayBridge.setTransform(card, 20, 0, 1, 1, 0, null, null);
        idle(0);
        // Expects alpha, translation, scale, then the frame; the last entry is black (0xFF000000)
        // read as an unsigned value, 4278190080.
        assertArrayEquals(new double[] {0.5, 20, 0, 1, 30, 40, 100, 50, 1, 4278190080.0},
                DayBridge.readDisplayed(card), 0.001);
        // The origin adds the translation to the frame: left 30 + 20 = 50, top 40.
        assertEquals("50.0,40.0", DayBridge.snapshotOrigin(card));
        // Returns 0 until the window's frame is committed and 1 afterwards.
        assertEquals(0, DayBridge.prepareSnapshot(card, 1));
        // Robolectric's window has no surface to draw on: the frame's commit is signalled here.
        List<Runnable> commit = ReflectionHelpers.callInstanceMethod(
                card.getRootView().getViewTreeObserver(), "captureFrameCommitCallbacks");
        commit.forEach(Runnable::run);
        assertEquals(1, DayBridge.prepareSnapshot(card, 1));
        assertTrue(DayBridge.uiIdle());

        View label = place(activity.root, DayBridge.makeLabel("some words to wrap"), 0, 0, 200, 30);
        idle(0);
        int w = DayBridge.measureWidth(label), h = DayBridge.measureHeight(label);
        assertTrue(w > 50 && h > 0);
        // A third of the width forces the words onto more lines, so the height must exceed the
        // single-width height.
        assertTrue(DayBridge.measureHeightForWidth(label, w / 3) > h);
        String[] metrics = DayBridge.measureText("Hi", 20, 700, false, null).split(",");
        // The metrics come back as eight comma-separated numbers, the first positive for non-empty
        // text.
        assertTrue(metrics.length == 8 && Float.parseFloat(metrics[0]) > 0);
        String[] read = DayBridge.readNative(label);
        assertEquals("some words to wrap", read[5]);
        assertEquals("1", read[9]);
    }
}
