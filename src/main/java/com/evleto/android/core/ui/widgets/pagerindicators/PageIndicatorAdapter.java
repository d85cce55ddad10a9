/*
 * Supplies a page count and builds one tab view for each page position.
 */
package com.evleto.android.core.ui.widgets.pagerindicators;

import android.content.Context;
import android.view.View;

public interface PageIndicatorAdapter {
    int getCount();
    View createTabView(int position, Context context);
}
