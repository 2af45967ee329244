/*
 * Lays out two children by hand, with the menu view at index 0 and the content after it, so the
 * content draws over the menu. One flag, set by showBehind, showAbove and toggle, decides where
 * onLayout puts the content, whether the menu is visible and whether the shadow is drawn. The
 * offset and scroll scale change nothing until the next layout, which their setters request. The
 * shadow changes nothing until the next draw, which its setters request.
 */
package com.lanvelix.lib.sm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the menu view behind and the activity's content above. Showing the menu moves the content
 * aside until only the behind offset of it stays on screen; the menu follows by the scroll scale of
 * the content's travel, and the shadow is drawn along the content's edge next to the menu.
 */
public class SlidingMenu extends ViewGroup {

	private View mAbove;
	private View mBehind;
	private boolean mBehindShowing;
	private int mBehindOffset;
	private float mScrollScale;
	private Drawable mShadow;
	private int mShadowWidth;

	public SlidingMenu(Context context) {
		super(context);
	}

	void setContent(View above) {
		mAbove = above;
		addView(above);
	}

	void setMenu(View behind, LayoutParams params) {
		// Replacing the menu removes the old one first, so there is never more than one menu
		// child, and the new one takes the current visibility.
		if (mBehind != null)
			removeView(mBehind);
		mBehind = behind;
		// Index 0, so the content above is drawn over it.
		addView(behind, 0, params);
		behind.setVisibility(mBehindShowing ? VISIBLE : INVISIBLE);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelOffset(resId);
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		mScrollScale = scale;
		requestLayout();
	}

	public boolean isBehindShowing() {
		return mBehindShowing;
	}

	public void showBehind() {
		setBehindShowing(true);
	}

	public void showAbove() {
		setBehindShowing(false);
	}

	public void toggle() {
		setBehindShowing(!mBehindShowing);
	}

	private void setBehindShowing(boolean showing) {
		mBehindShowing = showing;
		if (mBehind != null)
			mBehind.setVisibility(showing ? VISIBLE : INVISIBLE);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the size the parent offers for EXACTLY or AT_MOST and gives
		// 0 for UNSPECIFIED, so the layout always fills its parent.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mAbove != null)
			mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		if (mBehind != null)
			mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset),
					MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int travel = Math.max(0, width - mBehindOffset);
		// Example: width 480 and offset 60 give a travel of 420, so a showing menu puts the
		// content at 420 to 900, leaving 60 px of it on screen.
		int aboveLeft = mBehindShowing ? travel : 0;
		if (mAbove != null)
			mAbove.layout(aboveLeft, 0, aboveLeft + width, b - t);
		if (mBehind != null) {
			// Showing gives a menu left of 0. Hidden with scale 0.25 gives (0 - 420) * 0.25 =
			// -105, so the menu starts 105 px off screen. With scale 0, the default, the menu
			// never moves.
			int behindLeft = (int) ((aboveLeft - travel) * mScrollScale);
			mBehind.layout(behindLeft, 0, behindLeft + travel, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadow != null && mAbove != null && mBehindShowing) {
			// The shadow spans mShadowWidth px to the left of the content's edge, drawn after the
			// children so it lies over the menu; a width of 0, the default, gives empty bounds.
			mShadow.setBounds(mAbove.getLeft() - mShadowWidth, 0, mAbove.getLeft(), getHeight());
			mShadow.draw(canvas);
		}
	}
}
