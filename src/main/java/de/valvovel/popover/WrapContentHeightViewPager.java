package de.valvovel.popover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom view pager that sizes its height to its first child.
 */
public class WrapContentHeightViewPager extends ViewPager {

    public WrapContentHeightViewPager(Context context) {
        super(context);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs first so the measured width is available for setMeasuredDimension
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the first child sets the height; other pages do not affect it.
        View firstChild = getChildAt(0);
        if (firstChild != null) {
            firstChild.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(getMeasuredWidth(), measureHeight(heightMeasureSpec, firstChild));

    }

    /**
     * Measure height of view pager.
     * We assume that we have only one child.
     * @param measureSpec      spec
     * @param view             view
     * @return                 view size
     */
    private int measureHeight(final int measureSpec, final View view) {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // EXACTLY uses the given size. AT_MOST caps the child height, e.g. child 600 and limit 400
        // give 400. UNSPECIFIED uses the child height. With no child, the height is 0 unless the
        // size is exact.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            int intrinsicHeight = view != null ? view.getMeasuredHeight() : 0;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(intrinsicHeight, size);
            } else {
                result = intrinsicHeight;
            }
        }
        return result;
    }
}
