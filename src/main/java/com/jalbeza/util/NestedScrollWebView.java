/*
 * Makes a WebView act as a nested-scrolling child, so a parent view can take part of each vertical
 * drag. Every NestedScrollingChild call is delegated to one NestedScrollingChildHelper made in
 * init(). onTouchEvent starts a nested scroll on ACTION_DOWN. On each move it first offers the
 * distance to the parent through pre-scroll, but only when toolbarScroll is set; it then reports
 * the consumed and unconsumed parts, and it stops the nested scroll when the gesture ends or a
 * pointer is added or removed. mNestedYOffset collects how far the view itself moved during the
 * gesture, so the copied event handed to WebView keeps a steady coordinate frame.
 */
package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{

    private NestedScrollingChildHelper mChildHelper;
    /**
     * Y of the previous touch, corrected for the view's own movement; each move's deltaY is
     * measured from it.
     */
    private int mLastMotionY;
    /**
     * Where the gesture started; compared with the current point to decide whether a drag is
     * mostly vertical.
     */
    private float downX, downY;
    /**
     * Out-parameters reused by every dispatch call; only index 1, the vertical value, is read.
     */
    private final int[] mScrollOffset   = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Total distance the view has moved in the window during the current gesture.
     */
    private int         mNestedYOffset;
    /**
     * When false, moves skip the pre-scroll step, so the parent only gets what is left after the
     * WebView's share.
     */
    public boolean      toolbarScroll;
    private boolean mChange;

    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    public NestedScrollWebView(Context context)
    {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // The helper must exist before setNestedScrollingEnabled runs, because that method
        // delegates to it.
        this.mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        return this.mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        return this.mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        return this.mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        return this.mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return this.mChildHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return this.mChildHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean returnValue = false;
        // This copy carries the nested-scroll offsets to super during ACTION_MOVE and at the
        // gesture's end; the caller's ev is left as it came.
        MotionEvent event = MotionEvent.obtain(ev);
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // Reset at each new gesture so the previous gesture's shift is not applied to this
            // one.
            this.mNestedYOffset = 0;
        }
        int y = (int) ev.getY();
        // Shifts the copy by the movement gathered so far, which cancels the view sliding under
        // the finger.
        event.offsetLocation(0, this.mNestedYOffset);
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                this.mLastMotionY = y;
                downX = ev.getX();
                downY = ev.getY();
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                // At DOWN the offset is 0, so the original event equals the copy.
                returnValue = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last 500, now 470 gives deltaY 30.
                int deltaY = this.mLastMotionY - y;
                float offsetX = event.getX() - downX;
                float offsetY = event.getY() - downY;
                // Let the toolbar consume single-finger, mostly vertical drags first
                if (this.toolbarScroll && Math.abs(offsetX) < Math.abs(offsetY) && ev.getPointerCount() == 1)
                {
                    // If the parent consumes, say, 20 of those 30, only 10 remain for the WebView,
                    // and the copy is shifted by however far the view moved.
                    if (dispatchNestedPreScroll(0, deltaY, this.mScrollConsumed, this.mScrollOffset))
                    {
                        deltaY -= this.mScrollConsumed[1];
                        event.offsetLocation(0, this.mScrollOffset[1]);
                        this.mNestedYOffset += this.mScrollOffset[1];
                    }
                }
                // Takes the view's movement out of the stored position so the next delta is not
                // inflated by it.
                this.mLastMotionY = y - this.mScrollOffset[1];
                final int oldY = getScrollY();
                // Clamped only at the top: with scrollY 5 and deltaY -20, newScrollY is 0, so
                // dyConsumed is -5 and dyUnconsumed is -15 for the parent.
                final int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // This split is only a prediction; the WebView does its own scrolling from the
                // event passed to super below.
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.mScrollOffset))
                {
                    this.mLastMotionY -= this.mScrollOffset[1];
                    event.offsetLocation(0, this.mScrollOffset[1]);
                    this.mNestedYOffset += this.mScrollOffset[1];
                }
                returnValue = super.onTouchEvent(event);
                break;
            // Adding or lifting a second finger also ends the nested scroll, just as up and cancel
            // do.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
            default:
                break;
        }
        // Recycles only the copy made by obtain; the caller's event is left alone.
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        this.mChildHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Both overloads return super's ActionMode through getActionMode, which hands it back
     * unchanged.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        return getActionMode(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        return getActionMode(super.startActionMode(callback, type));
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        return this.mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        this.mChildHelper.stopNestedScroll();
    }

    private ActionMode getActionMode(ActionMode actionMode)
    {
        return actionMode;
    }

    private void doDict()
    {
        Toast.makeText(getContext(), "enter Dict ......", Toast.LENGTH_LONG).show();
    }


}
