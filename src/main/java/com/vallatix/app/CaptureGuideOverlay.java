/*
 * Draws a decorative camera guide: four corner brackets around a central frame, a crosshair at the
 * view's center, and, while a capture is active, a horizontal direction arrow and a progress bar
 * under the frame. Callers push state through update, which stores three fields and requests a
 * redraw. onDraw reads only those fields and the current view size, so nothing is cached between
 * frames.
 */
package com.vallatix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

final class CaptureGuideOverlay extends View {
    /**
     * One paint is shared by every stroke; onDraw sets its width, cap, color and shadow again on
     * each pass before drawing anything.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private float direction;
    private boolean active;

    CaptureGuideOverlay(Context context) {
        super(context);
        // The overlay only decorates the preview, so accessibility services skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * The sign of direction picks the arrow side: positive points right, negative points left, and
     * zero draws no arrow. progress is used as a fraction of the frame width and is not clamped
     * here.
     */
    void update(float direction, float progress, boolean active) {
        this.direction = direction;
        this.progress = progress;
        this.active = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        // The frame spans 16%–84% of the width and 24%–66% of the height. For example, a 1000×2000
        // view gives left 160, right 840, top 480 and bottom 1320.
        float left = width * .16f;
        float right = width - left;
        float top = height * .24f;
        float bottom = height * .66f;
        float cornerLength = 19f * density;
        paint.setStrokeWidth(2.5f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Every stroke switches from white to the alternate color once progress reaches 0.9.
        paint.setColor(progress >= .9f ?
                Color.rgb(0x8f, 0xff, 0xb0) : Color.WHITE);
        paint.setShadowLayer(3f * density, 0, density, Color.BLACK);

        // Each sign pair points a corner's two strokes inward along the frame edges, so the
        // top-right corner goes left (-1) and down (+1).
        corner(canvas, left, top, 1, 1, cornerLength);
        corner(canvas, right, top, -1, 1, cornerLength);
        corner(canvas, left, bottom, 1, -1, cornerLength);
        corner(canvas, right, bottom, -1, -1, cornerLength);
        float centerX = width / 2f;
        float centerY = height / 2f;
        float crosshair = 8f * density;
        canvas.drawLine(centerX - crosshair, centerY, centerX + crosshair,
                centerY, paint);
        canvas.drawLine(centerX, centerY - crosshair, centerX,
                centerY + crosshair, paint);

        if (active && direction != 0f) {
            // With direction 1, width 1000 and density 2, the shaft runs from x 540 to 720, and
            // both head strokes start at x 698, y ±16 and meet at the tip. A negative direction
            // mirrors all of this to the left.
            float arrowLength = width * .22f * direction;
            float start = centerX + 20f * direction * density;
            float end = centerX + arrowLength;
            canvas.drawLine(start, centerY, end, centerY, paint);
            canvas.drawLine(end - 11f * direction * density, centerY - 8f * density,
                    end, centerY, paint);
            canvas.drawLine(end - 11f * direction * density, centerY + 8f * density,
                    end, centerY, paint);
        }

        if (active) {
            // The bar starts 10dp below the frame and grows from its left edge. With the frame
            // above and progress 0.5, it ends at x 500.
            float guideY = bottom + 10f * density;
            canvas.drawLine(left, guideY, left + (right - left) * progress,
                    guideY, paint);
        }
    }

    private void corner(Canvas canvas, float x, float y, int sx, int sy,
                        float length) {
        canvas.drawLine(x, y, x + sx * length, y, paint);
        canvas.drawLine(x, y, x, y + sy * length, paint);
    }
}
