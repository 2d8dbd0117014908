package com.beldaza.apps.airsend.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class UIUtils {
	/**
	 * Gives the list the height of all its items, so that a list inside a scrolling screen shows
	 * each of them.
	 */
	public static void setListViewHeightBasedOnItems(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter != null) {
			// A list not laid out yet has no width: its rows then get the screen's.
			int listWidth = listView.getWidth() > 0 ? listView.getWidth()
					: listView.getResources().getDisplayMetrics().widthPixels;
			int width = View.MeasureSpec.makeMeasureSpec(listWidth, View.MeasureSpec.AT_MOST);
			int height = 0;
			for (int i = 0; i < adapter.getCount(); i++) {
				View item = adapter.getView(i, null, listView);
				item.measure(width, View.MeasureSpec.UNSPECIFIED);
				height += item.getMeasuredHeight();
			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0)
					+ listView.getPaddingTop() + listView.getPaddingBottom();
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}
}
