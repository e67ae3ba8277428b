// Stand-in for androidx SwipeRefreshLayout (not available as a jar): a plain FrameLayout that
// reports a downward pull; it draws no spinner.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A downward pull of more than 64dp (down, move, up) while not refreshing sets refreshing and
 * calls the listener's onRefresh. The owner clears it with setRefreshing(false).
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private final float pullDistance;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean tracking;
    private boolean pulled;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        // A child that can still scroll up keeps the gesture.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && canChildScrollUp()) {
            tracking = false;
            return false;
        }
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        trackPull(ev);
        return true;
    }

    /**
     * Returns true once the gesture has become a pull.
     */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = true;
                pulled = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Any drop beyond the distance counts at once, unlike the library, which starts
                // measuring the pull only after the finger has passed the touch slop.
                if (tracking && ev.getY() - downY > pullDistance) {
                    pulled = true;
                }
                return pulled;
            case MotionEvent.ACTION_UP:
                boolean fire = tracking && (pulled || ev.getY() - downY > pullDistance);
                tracking = false;
                pulled = false;
                if (fire) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return fire;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                pulled = false;
                return false;
            default:
                return pulled;
        }
    }

    private boolean canChildScrollUp() {
        // Every child is asked here, unlike the library, which asks only its single target child
        // or a callback set with setOnChildScrollUpCallback.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
