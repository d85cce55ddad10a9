/*
 * Base navigation drawer that defers menu actions: a subclass stores a Runnable in pendingAction
 * and notifies the listener, and the host later calls runPendingAction to run it and learn whether
 * to close the drawer. The constructor calls initViews, so a subclass inflates its views before
 * its own field initializers run.
 */
package com.evleto.android.core.ui.drawer;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;
import com.lormevo.android.widgets.drawables.DrawableFactory;

import java.util.List;

public abstract class BaseDrawerView extends NavigationView implements DrawerContent {

    protected DrawerListener drawerListener;
    protected List<View> menuItems;
    protected Runnable pendingAction = null;

    public BaseDrawerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    protected void initViews() {

    }

    @Override
    public void setDrawerInterface(DrawerListener listener) {
        drawerListener = listener;
    }

    @Override
    public boolean runPendingAction() {
        // Cleared even when nothing ran, so a stored action runs at most once; returns false when
        // none was pending.
        boolean shouldClose = false;
        if (pendingAction != null) {
            pendingAction.run();
            shouldClose = isCloseAfterAction();
        }

        pendingAction = null;
        return shouldClose;
    }

    protected boolean isCloseAfterAction() {
        return true;
    }

    /**
     * Tints res with nd_text_color and selectedRes with main_color through ColorBitmapProvider,
     * combines both with the factory, and sets the result as the left drawable, leaving the other
     * three sides empty.
     */
    protected void setMenuIcon(TextView menuItem, int res, int selectedRes) {
        menuItem.setCompoundDrawablesWithIntrinsicBounds(
                DrawableFactory.INSTANCE.bitmapStateDrawable(
                        ColorBitmapProvider.getInstance().getColorBitmap(res, getResources().getColor(R.color.nd_text_color)),
                        ColorBitmapProvider.getInstance().getColorBitmap(selectedRes, getResources().getColor(R.color.main_color))),
                null, null, null);
    }

}
