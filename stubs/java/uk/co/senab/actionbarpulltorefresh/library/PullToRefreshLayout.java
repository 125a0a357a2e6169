/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh,
 * not served). It hands the pull on to androidx's SwipeRefreshLayout (served): a pull that starts
 * on a pullable view at its top (asked through the view delegates) shows the spinner, and its
 * release calls OnRefreshListener.onRefreshStarted; setRefreshComplete hides the spinner. Like
 * the library's layout it holds any number of children, each filling it (SwipeRefreshLayout alone
 * sizes only its first child).
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends SwipeRefreshLayout {

    /** SwipeRefreshLayout's spinner: its first child when built, before the layout's own children. */
    private final View spinner;
    private final Map<Class<?>, ViewDelegate> delegates = new LinkedHashMap<>();
    private View[] pullableViews;
    /** Named in full: the inherited SwipeRefreshLayout.OnRefreshListener hides the simple name. */
    private uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener;
    private View pulledView;
    private float downX;
    private float downY;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinner = getChildAt(0);
    }

    void setup(View[] views, Map<Class<?>, ViewDelegate> viewDelegates,
            uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener) {
        pullableViews = views;
        delegates.putAll(viewDelegates);
        this.listener = listener;
    }

    /** Ends the refresh the user started: the spinner goes away. */
    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        return super.onInterceptTouchEvent(event);
    }

    /*
     * A pull released far enough turns SwipeRefreshLayout to refreshing; the listener is told
     * then, as the library did, rather than from SwipeRefreshLayout's callback, which waits for the
     * end of the spinner's view animation.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean wasRefreshing = isRefreshing();
        boolean handled = super.onTouchEvent(event);
        notifyIfStarted(wasRefreshing);
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        boolean wasRefreshing = isRefreshing();
        super.onStopNestedScroll(target);
        notifyIfStarted(wasRefreshing);
    }

    private void notifyIfStarted(boolean wasRefreshing) {
        if (!wasRefreshing && isRefreshing() && listener != null) {
            listener.onRefreshStarted(pulledView != null ? pulledView : this);
        }
    }

    /** A pull may start only on a shown pullable view under the touch that is at its top. */
    @Override
    public boolean canChildScrollUp() {
        Rect bounds = new Rect();
        for (int i = 0; i < (pullableViews != null ? pullableViews.length : getChildCount()); i++) {
            View view = pullableViews != null ? pullableViews[i] : getChildAt(i);
            if (view == spinner || view == null || !view.isShown()) {
                continue;
            }
            bounds.set(0, 0, view.getWidth(), view.getHeight());
            offsetDescendantRectToMyCoords(view, bounds);
            if (bounds.contains((int) downX, (int) downY)
                    && isReadyForPull(view, downX - bounds.left, downY - bounds.top)) {
                pulledView = view;
                return false;
            }
        }
        return true;
    }

    private boolean isReadyForPull(View view, float x, float y) {
        for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
            if (entry.getKey().isInstance(view)) {
                return entry.getValue().isReadyForPull(view, x, y);
            }
        }
        return !view.canScrollVertically(-1);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(
                getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) {
                getChildAt(i).measure(width, height);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != spinner) {
                child.layout(getPaddingLeft(), getPaddingTop(),
                        getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
    }
}
