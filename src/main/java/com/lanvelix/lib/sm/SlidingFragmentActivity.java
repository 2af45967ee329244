/*
 * Builds an activity whose window content is wrapped in a SlidingMenu. onCreate creates the menu,
 * and setBehindContentView fills the menu view. onPostCreate then swaps a view out of the window
 * and puts the menu in its slot, with that view as the menu's content. That view is the content
 * frame, or, when the sliding action bar flag is set, the decor view's direct child that holds it.
 * Until onCreate has run, mSlidingMenu is null, so every method that forwards to it needs
 * super.onCreate first.
 */
package com.lanvelix.lib.sm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A SherlockFragmentActivity with a {@link SlidingMenu}: the menu view behind, the activity's
 * content above. The menu is put into the window once the activity has been created.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity implements
		SlidingActivityBase {

	private SlidingMenu mSlidingMenu;
	private boolean mActionBarSlides;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here, so setBehindContentView, toggle, showAbove and showBehind all throw a
		// NullPointerException if called before super.onCreate.
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The window's whole content slides, action bar included, or only the content below it.
		View above = super.findViewById(android.R.id.content);
		View decor = getWindow().getDecorView();
		// mActionBarSlides is read only here, so setSlidingActionBarEnabled takes effect only when
		// called before onPostCreate.
		while (mActionBarSlides && above.getParent() != decor)
			above = (View) above.getParent();
		ViewGroup parent = (ViewGroup) above.getParent();
		int index = parent.indexOfChild(above);
		// The view must leave its old parent before setContent adds it to the menu, since a view
		// can have only one parent.
		parent.removeView(above);
		// The menu takes the removed view's index and layout params, so it fills exactly the slot
		// the content had.
		parent.addView(mSlidingMenu, index, above.getLayoutParams());
		mSlidingMenu.setContent(above);
	}

	/** Until onPostCreate puts the menu into the window, its views are found through it. */
	@Override
	public View findViewById(int id) {
		View view = super.findViewById(id);
		if (view == null && mSlidingMenu != null)
			view = mSlidingMenu.findViewById(id);
		return view;
	}

	public void setBehindContentView(int id) {
		// The params passed here are stored by setMenu, but SlidingMenu.onMeasure sizes the menu
		// from the offset and ignores them.
		setBehindContentView(getLayoutInflater().inflate(id, null), new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View view, LayoutParams layoutParams) {
		mSlidingMenu.setMenu(view, layoutParams);
	}

	public void setSlidingActionBarEnabled(boolean slides) {
		mActionBarSlides = slides;
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showAbove() {
		mSlidingMenu.showAbove();
	}

	@Override
	public void showBehind() {
		mSlidingMenu.showBehind();
	}
}
