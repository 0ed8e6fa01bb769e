package com.valvodex.generic;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * A list row that swipes sideways to show a menu
 * The first child is the content view, the second child the menu. The menu lies beside the
 * content, outside the row, and the row scrolls its children sideways (scrollX) to bring it in.
 * SwipeMenuRecyclerView drives the swipes; this class keeps the state and animates.
 * Children's margins and the row's padding are not used.
 */
public class SwipeMenuLayout extends FrameLayout {

    // Swipe directions (setSwipeDirection): the menu on the right, opened by swiping left, or
    // the menu on the left, opened by swiping right
    public static final int DIRECTION_LEFT = 1;
    private static final int DIRECTION_RIGHT = -1;

    // Open and close animation length in ms
    private static final int ANIMATION_DURATION = 200;

    private boolean swipeEnable = true;
    private int swipeDirection = DIRECTION_LEFT;
    private Interpolator openInterpolator;
    private Interpolator closeInterpolator;
    // The state the row is in or animating to
    private boolean isOpen;
    private ValueAnimator animator;

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True when the row is open or opening
     */
    public boolean isOpen() {
        return isOpen;
    }

    public View getContentView() {
        return getChildAt(0);
    }

    public void setSwipeEnable(boolean swipeEnable) {
        this.swipeEnable = swipeEnable;
    }

    /**
     * @param swipeDirection 1: the menu is on the right and a swipe to the left opens it;
     *                       -1: the menu is on the left and a swipe to the right opens it
     */
    public void setSwipeDirection(int swipeDirection) {
        this.swipeDirection = (swipeDirection == DIRECTION_RIGHT) ? DIRECTION_RIGHT : DIRECTION_LEFT;
        requestLayout();
    }

    /**
     * @param interpolator the open animation's interpolator, null for the default one
     */
    public void setOpenInterpolator(Interpolator interpolator) {
        openInterpolator = interpolator;
    }

    /**
     * @param interpolator the close animation's interpolator, null for the default one
     */
    public void setCloseInterpolator(Interpolator interpolator) {
        closeInterpolator = interpolator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row takes the content's size; the menu gets the content's height.
        View content = getContentView();
        View menu = getChildAt(1);
        measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        menu.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        View menu = getChildAt(1);
        int menuWidth = menu.getMeasuredWidth();
        getContentView().layout(0, 0, width, height);
        int menuLeft = (swipeDirection == DIRECTION_LEFT) ? width : -menuWidth;
        menu.layout(menuLeft, 0, menuLeft + menuWidth, height);
        // A menu that became narrower (hide or unhide button shown) is not scrolled past.
        if (getOffset() > menuWidth) {
            scrollTo(menuWidth * swipeDirection, 0);
        }
    }

    /** Members used by SwipeMenuRecyclerView **/

    boolean isSwipeEnable() {
        return swipeEnable;
    }

    int getSwipeDirection() {
        return swipeDirection;
    }

    int getMenuWidth() {
        return getChildAt(1).getMeasuredWidth();
    }

    /**
     * How far the menu is shown, 0 (closed) to getMenuWidth() (open)
     */
    int getOffset() {
        return getScrollX() * swipeDirection;
    }

    /**
     * Shows the menu as far as the offset (clamped to the menu), with no animation, as a drag does
     */
    void setOffset(int offset) {
        stopAnimation();
        scrollTo(Math.max(0, Math.min(offset, getMenuWidth())) * swipeDirection, 0);
    }

    /**
     * True when x (in the row's coordinates) falls on the shown part of the menu
     */
    boolean isMenuUnder(float x) {
        if (swipeDirection == DIRECTION_LEFT) {
            return x >= getWidth() - getOffset();
        }
        return x < getOffset();
    }

    void smoothOpen() {
        isOpen = true;
        animateTo(getMenuWidth(), openInterpolator);
    }

    void smoothClose() {
        isOpen = false;
        animateTo(0, closeInterpolator);
    }

    /**
     * Closes at once, for a row that leaves the list
     */
    void closeNow() {
        isOpen = false;
        setOffset(0);
    }

    private void animateTo(int offset, Interpolator interpolator) {
        stopAnimation();
        animator = ValueAnimator.ofInt(getScrollX(), offset * swipeDirection);
        animator.setDuration(ANIMATION_DURATION);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.addUpdateListener(animation -> scrollTo((Integer) animation.getAnimatedValue(), 0));
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
