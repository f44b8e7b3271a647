package app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sdk.SdkUtils;

public abstract class ScrollLoadMoreListener extends RecyclerView.OnScrollListener {
    private int itemCount;
    private int lastVisiblePosition;
    private int scrollDistance = 0;
    private boolean scrollingUp = true;
    private boolean enabled = false;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Detect scroll direction with hysteresis to prevent rapid toggling
        if (scrollDistance > 1 && scrollingUp) {
            // Scrolling down (content moving up)
            onScrollUp();
            scrollingUp = false;
            scrollDistance = 0;
        } else if (scrollDistance < -3 && !scrollingUp) {
            // Scrolling up (content moving down)
            onScrollDown();
            scrollingUp = true;
            scrollDistance = 0;
        }

        // Accumulate scroll distance in the direction that would flip the state
        if ((scrollingUp && dy > 0) || (!scrollingUp && dy < 0)) {
            // Only motion against the current state accumulates; reversing before a flip does not
            // reset the distance.
            scrollDistance += dy;
        }

        // Requires a LinearLayoutManager; any other manager throws ClassCastException.
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();

        itemCount = layoutManager.getItemCount();
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        // While enabled, fires on every scroll event while the last visible item is within 3 of the end, e.g. 20
        // items with position 17 visible, so onLoadMore must tolerate repeats. With nothing
        // visible the position is -1, so 2 or fewer items trigger it.
        if (enabled && itemCount <= (lastVisiblePosition + 3)) {
            SdkUtils.logDebug("Load more");

            onLoadMore();
        }
    }

    public abstract void onLoadMore();

    public abstract void onScrollDown();

    public abstract void onScrollUp();
}
