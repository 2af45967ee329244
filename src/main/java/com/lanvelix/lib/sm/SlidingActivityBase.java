package com.lanvelix.lib.sm;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

/**
 * The basic slide activity interface. Any slide activity used by
 * {@link SlidingMenu} should implements this interface
 * 
 */
public interface SlidingActivityBase{
    public void setBehindContentView(View view, LayoutParams layoutParams);

    /**
     * Switches between the content above and the menu behind; MainActivity calls it from the home
     * button.
     */
    public void toggle();

    public void showAbove();

    public void showBehind();

    /**
     * Gets the sliding menu.
     * 
     * @return the sliding menu
     */
    public SlidingMenu getSlidingMenu();

}
