/*
 * Saves the insets handed to fitSystemWindows and, after the children are drawn, paints the
 * insetForeground drawable as four bands. The top and bottom bands span the full width; the left
 * and right bands cover only the height between them, so corners are painted once. The drawable's
 * callback is set while the view is attached to a window and cleared on detach.
 */
package cloud.lornevia.quranabdallahmatroud;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws its scrim drawable in the insets passed to {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Reused for every band, so draw allocates no Rect.
     */
    private Rect tempBounds = new Rect();
    /**
     * Null until the first fitSystemWindows call, so no scrim is drawn before then.
     */
    private Rect systemInsets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * insetForeground is the scrim drawable. Drawing starts off and is turned on by fitSystemWindows
     * only when a drawable exists. A null TypedArray returns before setWillNotDraw.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if ((systemInsets != null) && (scrimDrawable != null)) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands fixed to the view's edges while the
            // content scrolls; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, systemInsets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - systemInsets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - systemInsets.right, systemInsets.top, width,
                    height - systemInsets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so that later changes to the caller's Rect do not move the bands.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true tells the framework these insets have been applied and should not be
        // passed on.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
