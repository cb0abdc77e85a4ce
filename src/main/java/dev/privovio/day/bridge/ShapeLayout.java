package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;

import java.util.Arrays;
import java.util.HashMap;

/** A layout that places its children at absolute bounds and can draw a rounded, bordered,
 *  optionally gradient fill with a drop shadow. */
public class ShapeLayout extends ViewGroup  {
    /** Fires with the view's new size on every size change. */
    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }

    public final HashMap<View, int[]> childBounds = new HashMap<View, int[]>();
    public long nativeHandle = 0;
    public SizeListener sizeListener;
    public boolean pending = false;
    public int fixedWidth = 0;
    public int fixedHeight = 0;
    /** The mode flag DayBridge.makeNavPage gives a navigation page. */
    public boolean navPageMode;

    public ShapeLayout(Context context) {
        super(context);
    }

    /**
     * Returns a copy, so callers cannot change the stored bounds without going through
     * layoutChild().
     */
    public int[] getChildBounds(View child) {
        int[] b = childBounds.get(child);
        return b != null ? b.clone() : null;
    }
    public final Outline outline = new Outline();
    public final Rect outlineBounds = new Rect();
    public final Path clipPath = new Path();

    // ==========================================================================================
    // Shape styling (inactive until applyStyle() or setSurfaceGradient() runs): a rounded,
    // bordered fill drawn under the content, clipping content with the same geometry.
    // ==========================================================================================
    public boolean styled, filled, uniformCorners, clipToOutline;
    public final float[] cornerRadii = new float[8];
    public int fillColor, borderColor, shadowColor;
    public float borderWidth_px;
    public float shadowBlur, shadowX, shadowY;  // blur and offset of the shadow
    public int gradientType;                    // 1 radial, 2 conic, otherwise linear
    public int[] gradientColors;                // null → flat fill
    public float[] gradientStops;
    public Shader gradientShader;
    public int cachedWidth = -1, cachedHeight = -1;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path contentPath = new Path(), borderPath = new Path();

    /** Drops the shape style. */
    public void reset() {
        if (!styled) return;
        styled = filled = false;
        gradientColors = null; gradientShader = null;
        borderWidth_px = 0; shadowColor = 0;
        shadowBitmap = null; cachedWidth = -1;
        invalidate();
    }

    /** Without hardware acceleration, clips the canvas to the outline's round rect.
     *  Returns true if clipped. */
    public final boolean applyOutlineClip(Canvas canvas) {
        // Hardware canvases clip to the outline themselves; only software canvases need the
        // emulated clip. A true result obliges the caller to restore exactly once.
        if (canvas.isHardwareAccelerated() || !getClipToOutline()) return false;
        ViewOutlineProvider provider = getOutlineProvider();
        if (provider == null) return false;
        outline.setEmpty();
        provider.getOutline(this, outline);
        // Outlines that are not a plain round rect leave the canvas unclipped.
        if (!outline.getRect(outlineBounds)) return false;
        float radius = outline.getRadius();
        clipPath.reset();
        clipPath.addRoundRect(outlineBounds.left, outlineBounds.top,
                outlineBounds.right, outlineBounds.bottom, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        return true;
    }

    public final void drawBorder(Canvas canvas) {
        updatePath();
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setMaskFilter(null);
        p.setShader(null);
        p.setColor(borderColor);
        canvas.drawPath(borderPath, p);
    }
    @Override
    public void dispatchDraw(Canvas canvas) {
        boolean clipped = applyOutlineClip(canvas);
        boolean clipContent = styled && clipToOutline && !uniformCorners;
        if (clipContent) {
            // Non-uniform corners: children draw framework-rect and would bleed past the card's
            // fill — clip them with the exact fill geometry so corners are honored.
            updatePath();
            canvas.save();
            canvas.clipPath(contentPath);
        }
        super.dispatchDraw(canvas);
        // Border paints over the children, like the fill under them.
        if (clipContent) canvas.restore();
        if (styled && borderWidth_px > 0) drawBorder(canvas);
        if (clipped) canvas.restore();
    }
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (nativeHandle != 0 && DayBridge.dispatchScrollEvent(this, nativeHandle, event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }
    @Override
    public void draw(Canvas canvas) {
        // The shadow is drawn before the outline clip is applied, since it lies partly outside the
        // bounds, and the fill is drawn before super.draw() so background and children paint over
        // it.
        if (styled && shadowColor != 0) drawShadow(canvas);
        boolean clipped = applyOutlineClip(canvas);
        if (styled) drawFill(canvas);
        super.draw(canvas);
        if (clipped) canvas.restore();
    }
    public final void drawFill(Canvas canvas) {
        if (gradientColors == null && !filled) return;
        updatePath();
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setMaskFilter(null);
        // The paint's alpha modulates a shader, so it is set to opaque white while a gradient is
        // drawn.
        p.setColor(gradientShader != null ? Color.WHITE : fillColor);
        p.setShader(gradientShader);
        canvas.drawPath(contentPath, p);
        // The paint is shared by the fill, border and shadow, so each user resets style, shader
        // and mask filter before drawing.
        p.setShader(null);
    }

    /** Draws the shape's drop shadow, offset by (shadowX, shadowY). */
    public Bitmap shadowBitmap;   // cached blurred mask (HW); invalidated on resize
    public int shadowPadding;
    public final void drawShadow(Canvas canvas) {
        updatePath();
        float blur = DayCanvasView.toBlurRadius(shadowBlur / 2f);
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(shadowColor);
        if (blur > 0 && canvas.isHardwareAccelerated()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // pre-28 hardware canvases: blur a cached alpha mask once and stamp it each frame
            if (shadowBitmap == null) {
                // mask padded on each side so the blur falloff isn't clipped
                int pad = (int) Math.ceil(shadowBlur * 1.5f) + 2;
                try {
                    shadowBitmap = Bitmap.createBitmap(Math.max(1, getWidth() + 2 * pad),
                            Math.max(1, getHeight() + 2 * pad), Bitmap.Config.ALPHA_8);
                } catch (RuntimeException | OutOfMemoryError e) {
                    // The mask stays null, so the allocation is attempted again on the next frame.
                    return;   // oversize/OOM mask — skip the shadow rather than crash the frame
                }
                Canvas mc = new Canvas(shadowBitmap);
                Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
                mp.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
                mc.translate(pad, pad);
                mc.drawPath(contentPath, mp);
                shadowPadding = pad;
            }
            p.setMaskFilter(null);   // the bitmap already carries the blur
            // Drawing an ALPHA_8 bitmap with a paint tints it with the paint color, which is how
            // shadowColor reaches the mask. Subtracting the padding lines the mask origin up with
            // the view origin.
            canvas.drawBitmap(shadowBitmap, shadowX - shadowPadding, shadowY - shadowPadding, p);
            return;
        }
        p.setMaskFilter(blur > 0 ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
        canvas.save();
        canvas.translate(shadowX, shadowY);
        canvas.drawPath(contentPath, p);
        canvas.restore();
        p.setMaskFilter(null);
    }

    /** Builds the gradient shader for a box of the given size; positions are unit coordinates
     *  scaled to the box. */
    public final Shader createGradientShader(int w, int h) {
        Shader.TileMode clamp = Shader.TileMode.CLAMP;
        float[] p = gradientParams;
        switch (gradientType) {
            case 2: {   // conic: rotated by p[2] degrees about its centre
                float cx = p[0] * w, cy = p[1] * h;
                SweepGradient shader = new SweepGradient(cx, cy, gradientColors, gradientStops);
                Matrix lm = new Matrix();
                lm.setRotate(p[2], cx, cy);
                shader.setLocalMatrix(lm);
                return shader;
            }
            case 1: {   // radial: radius in width units, scaled vertically to the box
                float cx = p[0] * w, cy = p[1] * h, r = p[2] * w;
                // RadialGradient rejects a radius that is not positive; this check also catches
                // NaN. Such a box gets a flat fill of the last color.
                if (!(r > 0) || h <= 0) {
                    return new LinearGradient(0, 0, 1, 0,
                            gradientColors[gradientColors.length - 1],
                            gradientColors[gradientColors.length - 1], clamp);
                }
                RadialGradient shader = new RadialGradient(cx, cy, r,
                        gradientColors, gradientStops, clamp);
                Matrix lm = new Matrix();
                // The radius is measured in width units, and the vertical scale turns the circle
                // into an ellipse matching the box: w 200, h 100, p[2] 0.5 give radii 100 by 50.
                lm.setScale(1f, h / (float) w, cx, cy);
                shader.setLocalMatrix(lm);
                return shader;
            }
            default: // linear
                return new LinearGradient(p[0] * w, p[1] * h, p[2] * w, p[3] * h,
                        gradientColors, gradientStops, clamp);
        }
    }

    public final float[] gradientParams = new float[4];
    /** Reads the staged gradient (stop count at base+0, type at base+1, params at base+2..5,
     *  stop/color pairs from base+6) into the colors/stops arrays. */
    public final void readGradient(double[] b, int base) {
        // The declared stop count is capped by the pairs actually present, so a short array never
        // reads past its end; zero or fewer pairs clears the gradient.
        int count = Math.min((int) b[base], (b.length - base - 6) / 2);
        if (count <= 0) { gradientColors = null; return; }
        gradientType = (int) b[base + 1];
        for (int i = 0; i < 4; i++) gradientParams[i] = (float) b[base + 2 + i];
        // framework stops must span [0,1]: pad ends (flat color), clamp non-monotonic input
        boolean padFirst = (float) b[base + 6] > 0f;
        // A single stop still needs a second color for the framework gradients, so count 1 always
        // pads the end. Example: stops 0.2 and 0.8 give n = 4, stops [0, 0.2, 0.8, 1], colors [c0,
        // c0, c1, c1].
        boolean padLast = (float) b[base + 6 + (count - 1) * 2] < 1f || count == 1;
        int n = count + (padFirst ? 1 : 0) + (padLast ? 1 : 0);
        gradientColors = new int[n];
        gradientStops = new float[n];
        int o = 0;
        if (padFirst) { gradientStops[o] = 0f;
                        // Colors go through long before int so the ARGB bit pattern survives:
                        // 0xFF000000 arrives as 4278190080.0, becomes -16777216, whereas a direct
                        // double-to-int cast would saturate to Integer.MAX_VALUE.
                        gradientColors[o] = (int) (long) b[base + 7]; o++; }
        for (int i = 0; i < count; i++, o++) {
            float s = (float) b[base + 6 + i * 2];
            // Each stop is raised to at least the previous one, so out-of-order input yields a
            // hard color step instead of an invalid stop array.
            gradientStops[o] = o > 0 ? Math.max(gradientStops[o - 1], s) : s;
            gradientColors[o] = (int) (long) b[base + 7 + i * 2];
        }
        if (padLast) { gradientStops[o] = 1f; gradientColors[o] = gradientColors[o - 1]; }
    }

    // ==========================================================================================
    // Outline: uniform corners clip through a round-rect outline provider.
    // ==========================================================================================
    public final void updateOutline() {
        // Only the x radius of each corner is compared; applyStyle always sets both radii of a
        // corner to the same value.
        uniformCorners = cornerRadii[0] == cornerRadii[2] && cornerRadii[2] == cornerRadii[4]
                && cornerRadii[4] == cornerRadii[6];
        // Forces updatePath() to rebuild paths and shader, since radii, border or gradient may
        // have changed.
        cachedWidth = -1;
        shadowBitmap = null;
        // the shadow is drawn through ShapeLayout.draw(): layouts that never draw must draw
        setWillNotDraw(false);
        if (clipToOutline && uniformCorners) {
            // (non-uniform corners bypass outline clipping — framework outlines only round all four)
            final float radius = cornerRadii[0];
            // The radius is captured now, so later radius changes take effect only through another
            // updateOutline().
            setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                }
            });
            setClipToOutline(true);
        } else {
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            setClipToOutline(false);
        }
        // a clipping parent would chisel the shadow: shadowed shapes tell their ancestors to
        // stay unclipped
        if (shadowColor != 0 && isAttachedToWindow()) disableParentClipping();
        invalidate();
    }

    /** Places a child at the given bounds in this layout's coordinate space. The child is
     *  measured at once and, when inside a layout pass, laid out immediately. */
    public void layoutChild(View child, int x, int y, int w, int h) {
        int[] b = childBounds.get(child);
        // Skips the work only when both the stored bounds and the child's real frame already
        // match, so a child moved elsewhere is placed again.
        if (b != null && b[0] == x && b[1] == y && b[2] == w && b[3] == h
                && child.getLeft() == x && child.getTop() == y
                && child.getWidth() == w && child.getHeight() == h) return;
        childBounds.put(child, new int[]{x, y, w, h});
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        // Inside a layout pass a requested layout would not reach this pass, so the child is laid
        // out directly; otherwise onLayout() places it from childBounds.
        if (isInLayout()) {
            child.layout(x, y, x + w, y + h);
        } else {
            requestLayout();
        }
    }
    public void setFixedSize(int w, int h) {
        if (fixedWidth == w && fixedHeight == h) return;
        fixedWidth = w; fixedHeight = h; requestLayout();
    }

    /** Switches a styled shape to a flat fill; returns false when no style is active. */
    public boolean setFillColor(int color, boolean filled) {
        if (!styled) return false;
        this.filled = filled;
        this.fillColor = color;
        if (gradientColors != null) {
            gradientColors = null;
            gradientShader = null;
            cachedWidth = -1;
        }
        invalidate();
        return true;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] bounds = childBounds.get(child);
            // Children without recorded bounds are neither measured nor laid out here.
            if (bounds != null) {
                int x = bounds[0], y = bounds[1];
                child.layout(x, y, x + bounds[2], y + bounds[3]);
            }
        }
    }
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only UNSPECIFIED falls back to the fixed size; AT_MOST and EXACTLY both take the full
        // spec size.
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fixedWidth : MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fixedHeight : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int[] bounds = childBounds.get(child);
            if (bounds != null) {
                child.measure(MeasureSpec.makeMeasureSpec(bounds[2], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(bounds[3], MeasureSpec.EXACTLY));
            }
        }
    }
    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (sizeListener != null) sizeListener.onSizeChanged(w, h);
    }

    // Touches are intercepted while DayBridge reports a watched ancestor.
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        return DayBridge.hasWatchedAncestor(this) || super.onInterceptTouchEvent(ev);
    }
    public final void disableParentClipping() {
        ViewParent p = getParent();
        boolean first = true;
        // The walk ends at the first parent that is not a ViewGroup; the first parent is always
        // unclipped.
        while (p instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) p;
            boolean isShape = parent instanceof ShapeLayout;
            // only shape ancestors unclip beyond the first parent: anything else keeps its
            // clipping
            if (!first && !isShape) break;
            first = false;
            parent.setClipChildren(false);
            if (!isShape) break;
            // crossing an outline-clipping ancestor would cut our shadow anyway — further
            // unclipping is pointless
            if (parent.getClipToOutline()) break;
            // a STYLED clipping ancestor cuts its own drawn fill at its bounds — the shadow
            // outside it is invisible regardless, so don't unclip further. A styleless wrapper
            // clip is transparent, so keep walking and unclip THROUGH it.
            ShapeLayout sp = (ShapeLayout) parent;
            if (sp.styled && sp.clipToOutline) break;
            p = parent.getParent();
        }
    }

    /** Solid fill color when this shape paints one, else null. */
    public Integer getFillColor() { return styled && filled ? fillColor : null; }

    /** fillColor when the fill is fully opaque and has no gradient, else 0. */
    public int getOpaqueFillColor() {
        // An opaque color always has alpha 255 and so is never 0, which leaves 0 free to mean no
        // opaque fill.
        return styled && filled && gradientColors == null && (fillColor >>> 24) == 255
                ? fillColor : 0;
    }
    public boolean isStyled() { return styled; }
    public void setSurfaceGradient(double[] b) {
        if (b == null || b.length < 6) return;
        if (!styled) {
            // Takes over the installed background's corner radius and the current clipping.
            Drawable bg = getBackground();
            float radius = bg instanceof GradientDrawable
                    ? Math.max(0f, ((GradientDrawable) bg).getCornerRadius()) : 0f;
            clipToOutline = getClipToOutline();
            setBackground(null);
            Arrays.fill(cornerRadii, radius);
            borderWidth_px = 0;
            borderColor = 0;
            shadowColor = 0;
            styled = true;
        }
        // Only the gradient paints a surface fill; when it reads as empty the shape draws no fill.
        filled = false;
        readGradient(b, 0);
        updateOutline();
    }
    public void applyStyle(double[] b, boolean clipToOutline) {
        if (b == null || b.length < 18) return;
        styled = true;
        this.clipToOutline = clipToOutline;
        // Layout: b[0] fill flag, b[1] fill color, b[2..5] corner radii, b[6] border color, b[7]
        // border width, b[8] shadow color, b[9] blur, b[10..11] shadow offset, b[12..] gradient.
        filled = b[0] != 0;
        fillColor = (int) (long) b[1];
        for (int i = 0; i < 4; i++) {
            float r = Math.max(0f, (float) b[2 + i]);
            // cornerRadii holds x,y pairs in Path order: top-left, top-right, bottom-right,
            // bottom-left.
            cornerRadii[i * 2] = cornerRadii[i * 2 + 1] = r;
        }
        borderColor = (int) (long) b[6];
        // A border color with zero alpha disables the border whatever width is given.
        borderWidth_px = borderColor >>> 24 == 0 ? 0 : Math.max(0f, (float) b[7]);
        shadowColor = (int) (long) b[8];
        shadowBlur = Math.max(0f, (float) b[9]);
        shadowX = (float) b[10]; shadowY = (float) b[11];
        readGradient(b, 12);
        updateOutline();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (styled && shadowColor != 0) disableParentClipping();
    }
    public final void updatePath() {
        int width = getWidth(), height = getHeight();
        // Paths and shader are rebuilt only when the size differs from the cached one; setting
        // cachedWidth to -1 forces a rebuild.
        if (width == cachedWidth && height == cachedHeight) return;
        cachedWidth = width; cachedHeight = height;

        contentPath.rewind();
        contentPath.addRoundRect(0, 0, width, height, cornerRadii, Path.Direction.CW);
        borderPath.rewind();
        if (borderWidth_px > 0) {
            // Band = outer minus inner, filled even-odd.
            float bw = borderWidth_px;
            borderPath.setFillType(Path.FillType.EVEN_ODD);
            borderPath.addRoundRect(0, 0, width, height, cornerRadii, Path.Direction.CW);
            // When the border is at least half the box, for example width 100 with border 60, no
            // inner contour is added and the whole shape fills with the border color.
            if (width > 2 * bw && height > 2 * bw) {
                float[] inner = new float[8];
                // Inner corners shrink by the border width and never go below zero, keeping the
                // band width even around the curve.
                for (int i = 0; i < 8; i++) inner[i] = Math.max(0f, cornerRadii[i] - bw);
                borderPath.addRoundRect(bw, bw, width - bw, height - bw, inner, Path.Direction.CW);
            }
        }
        // Shader is built here, once per path-cache miss, never per draw call.
        gradientShader = gradientColors == null ? null
                : createGradientShader(width, height);
        shadowBitmap = null;   // drawShadow() repaints it against the new geometry
    }
}
