/*
 * A page swiper with an on/off switch: while setScrollEnabled(false) is in force, both touch hooks
 * answer false without asking the pager, so drags go to the child views instead.
 */
package jp.valrevio.workout.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Support-library ViewPager whose swiping can be switched off. While it is off, touches are
 * neither intercepted nor handled, so the pages stay put; setCurrentItem still works.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

	private boolean scrollEnabled = true;

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Short-circuits, so while swiping is off the pager never sees the event and cannot start
		// tracking a drag partway through.
		return scrollEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollEnabled && super.onTouchEvent(event);
	}
}
