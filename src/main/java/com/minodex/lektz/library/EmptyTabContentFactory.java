/*
 * Supplies each TabHost tab with a new blank View built from the stored context, so every tab's
 * content is empty.
 */
package com.minodex.lektz.library;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class EmptyTabContentFactory implements TabHost.TabContentFactory {
	private Context context;

	public EmptyTabContentFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		return new View(context);
	}
}
