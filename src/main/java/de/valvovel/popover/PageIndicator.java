package de.valvovel.popover;

import androidx.viewpager.widget.ViewPager;

/**
 * A view that shows which page of a ViewPager is the current one.
 */
public interface PageIndicator {

    /**
     * Follows the given pager: one mark per page, the current page highlighted.
     */
    void setViewPager(ViewPager viewPager);
}
