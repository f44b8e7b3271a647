/*
 * ViewPager whose swiping can be toggled at run time; while disabled, both touch hooks return
 * false, so touches pass to child views and no page drag starts.
 */
package sdk.vlplay.vn.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewpager extends ViewPager {

    private boolean pagingEnabled;

    public CustomViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paging starts enabled, so an inflated pager swipes normally until
        // setPagingEnabled(false) is called.
        pagingEnabled=true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            return super.onTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
