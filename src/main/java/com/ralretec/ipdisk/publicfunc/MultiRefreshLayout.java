/*
 * A SwipeRefreshLayout whose pull-to-refresh depends on several registered child views instead of
 * a single one. setSwipeableChildren records them by id, and the base class consults
 * canChildScrollUp to decide whether a downward pull starts a refresh.
 */
package com.ralretec.ipdisk.publicfunc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MultiRefreshLayout extends SwipeRefreshLayout {
	private View[] mSwipeableChildren;

	public MultiRefreshLayout(Context context) {
		super(context);
	}

	public MultiRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// mandatory to fire canChildScrollUp()
	public void setSwipeableChildren(int... id) {
		// Ids not found under this layout give null entries, which canChildScrollUp skips.
		mSwipeableChildren = new View[id.length];
		for (int i = 0; i < id.length; i++)
			mSwipeableChildren[i] = findViewById(id[i]);
	}

	@Override
	public boolean canChildScrollUp() {
		// Returns false, allowing a refresh, as soon as one shown child is at its top. It returns
		// true when every shown child can still scroll up or when none is registered.
		if (mSwipeableChildren != null && mSwipeableChildren.length > 0) {
			// Check if any children are scrolling before allowing a refresh
			for (View view : mSwipeableChildren) {
				if (view != null && view.isShown()) {
					if (!canViewScrollUp(view)) {
						return false;
					}
				}
			}
			return true;
		}
		return true;
	}

	private static boolean canViewScrollUp(View view) {
		return ViewCompat.canScrollVertically(view, -1);
	}
}
