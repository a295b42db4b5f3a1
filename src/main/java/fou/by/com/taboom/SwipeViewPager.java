package fou.by.com.taboom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import fou.by.com.taboom.game.GameState;

import java.lang.reflect.Field;

/**
 * ViewPager whose swiping is off until setSwipe(true); tab selection and setCurrentItem still
 * change pages.
 */
public class SwipeViewPager extends ViewPager {

    private boolean swipeEnabled = false;

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Swap the pager's scroller for one with a fixed scroll duration
        try {
            // Replaces the pager's scroller, found by its field name "mScroller", with FixedScroller. If
            // that field is absent or inaccessible, the exception is logged and the default
            // scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, new FixedScroller(getContext()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initDatabasePath() {
        GameState.getInstance().setDatabasePath(AppController.getInstance().getPackageName());
    }

    public static class FixedScroller extends Scroller {
        FixedScroller(Context ctx) {
            super(ctx, new DecelerateInterpolator());
        }
        @Override
        public void startScroll(int x, int y, int dx, int dy, int duration) {
            // The requested duration is ignored, so every page change animates in exactly 350 ms.
            super.startScroll(x, y, dx, dy, 350);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While swiping is off, touches are neither intercepted nor consumed, so child views still
        // receive them.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }

    public void setSwipe(boolean toSwipe) {
        swipeEnabled = toSwipe;
    }
}
