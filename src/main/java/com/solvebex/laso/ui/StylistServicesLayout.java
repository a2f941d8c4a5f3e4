package com.solvebex.laso.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvebex.laso.R;

import java.util.Map;

/**
 * A row of small icons, one for each of the salon's service categories.
 */
public class StylistServicesLayout extends LinearLayout {

	public StylistServicesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Shows the icon of each category id found in the map; ids without an icon URL are skipped
	 * and a null array shows nothing. Rows are recycled, so the previous icons are removed first.
	 */
	public void setServices(long[] categoryIds, Map<Long, String> iconUrlByCategory) {
		removeAllViews();
		if (categoryIds == null) {
			return;
		}
		int size = getResources().getDimensionPixelSize(R.dimen.stylist_service_icon_size);
		int margin = getResources().getDimensionPixelSize(R.dimen.stylist_service_icon_margin);
		for (long categoryId : categoryIds) {
			String iconUrl = iconUrlByCategory.get(categoryId);
			if (iconUrl != null) {
				ImageView icon = new ImageView(getContext());
				LayoutParams params = new LayoutParams(size, size);
				params.rightMargin = margin;
				addView(icon, params);
				ImageLoader.getInstance().displayImage(iconUrl, icon);
			}
		}
	}
}
