/*
 * ViewPager that sizes its height to the current page's measured height whenever the parent does
 * not fix that height. A page-selected listener requests a new layout, so the height follows each
 * newly shown page.
 */
package sdk.vlplay.vn.cuscontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrappingViewPager extends ViewPager {

    public WrappingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPageListener();
    }

    private void setupPageListener() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Without this, the pager would keep the previous page's height until something
                // else triggered a layout.
                requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // An exact height from the parent is used as is, and no page is measured.
        if (mode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int itemHeight = 0;
        int currentItem = getCurrentItem();
        // The current page is measured only when its index is within the child count. Otherwise
        // itemHeight stays 0, and the parent's original spec is passed on.
        if (currentItem >= 0 && currentItem < getChildCount()) {
            View currentItemView = getChildAt(currentItem);
            if (currentItemView != null) {
                // UNSPECIFIED lets the page take its natural height. AT_MOST caps it at the
                // parent's size.
                int childHeightSpec = mode == MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        : MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST);
                currentItemView.measure(widthMeasureSpec, childHeightSpec);
                itemHeight = currentItemView.getMeasuredHeight();
            }
        }

        int finalHeightSpec;
        if (itemHeight > 0) {
            int constrainedHeight = itemHeight;
            // For example, if the parent allows at most 500px and the page wants 620px, the pager
            // is measured at exactly 500px.
            if (mode == MeasureSpec.AT_MOST && itemHeight > parentHeight) {
                constrainedHeight = parentHeight;
            }
            finalHeightSpec = MeasureSpec.makeMeasureSpec(constrainedHeight, MeasureSpec.EXACTLY);
        } else {
            finalHeightSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, finalHeightSpec);
    }
}
