/*
 * Works out pixel sizes for layout from the resource display metrics, the real display, the
 * platform's dimension resources and the theme's action bar size. When a value is missing, it
 * falls back to a fixed dp size times the display density. The height helpers build on each other:
 * the available height takes the status bar off the screen height, and the content height takes
 * the action bar off that. The measure helpers call View.measure directly with chosen specs, so
 * they work on views not yet laid out, and they overwrite the view's measured size until the next
 * layout pass. Methods without a Context use the application from CoreManager.
 */
package com.evleto.android.core.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evleto.android.core.CoreManager;

/**
 * Screen and view metrics: screen size, system bars, and heights of views measured before layout.
 */
public class DisplayUtils {

    /**
     * Fallback sizes in dp, multiplied by the display density when the system or theme gives no
     * value; at density 3 the status bar fallback is 72px and the action bar fallback is 168px.
     */
    private static final int DEFAULT_STATUS_BAR_DP = 24;
    private static final int DEFAULT_ACTION_BAR_DP = 56;
    /**
     * Screen width in dp from which two columns are used instead of one.
     */
    private static final int TABLET_WIDTH_DP = 600;

    private DisplayUtils() {}

    private static Context appContext() {
        return CoreManager.getInstance().getApplication();
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    /**
     * Reads the resource metrics, which can leave out the area of the system bars;
     * getDisplayHeight reads the real display size instead.
     */
    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * Uses the application context, so it can be called where no activity is at hand.
     */
    public static int getScreenHeight() {
        return getScreenHeight(appContext());
    }

    /**
     * Full height of the display, system bars included.
     */
    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics fills dm with the whole display's size, unlike the resource metrics read
        // by getScreenHeight.
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height", DEFAULT_STATUS_BAR_DP);
    }

    public static int getStatusBarHeight() {
        return getStatusBarHeight(appContext());
    }

    public static int getNavigationBarHeight(Context context) {
        // There is no dp fallback here: when the platform has no such dimension, the navigation
        // bar counts as 0.
        return systemDimension(context, "navigation_bar_height", 0);
    }

    /**
     * Height below the status bar.
     */
    public static int getAvailableHeight(Context context) {
        return getScreenHeight(context) - getStatusBarHeight(context);
    }

    /**
     * Distance from the top of the screen to the content under the status bar and the action bar.
     */
    public static int getTopOffset(Context context) {
        // The sum of the same two heights that getContentHeight takes off the screen height.
        return getStatusBarHeight(context) + getActionBarHeight(context);
    }

    /**
     * Top margin of the content area inside the window: the height of the action bar.
     */
    public static int getContentTopMargin(Context context) {
        return getActionBarHeight(context);
    }

    /**
     * Height of the window's content area below the action bar.
     */
    public static int getContentHeight(Context context) {
        // Example with the fallbacks at density 3: a screen height of 2000px gives 2000 - 72 - 168
        // = 1760px.
        return getAvailableHeight(context) - getContentTopMargin(context);
    }

    /**
     * One column on phones, two from 600dp of width.
     */
    public static int getColumnCount(Context context) {
        DisplayMetrics dm = metrics(context);
        // The width is converted to dp before the comparison: 1080px at density 2.625 is about
        // 411dp, so one column; 1600px at density 2 is 800dp, so two columns.
        return dm.widthPixels / dm.density >= TABLET_WIDTH_DP ? 2 : 1;
    }

    public static int getColumnWidth(Context context) {
        // Integer division drops the remainder, so 1081px over two columns gives 540px each.
        return getScreenWidth(context) / getColumnCount(context);
    }

    /**
     * Scales the given size to the screen width, keeping its aspect ratio.
     */
    public static int[] fitToScreen(int width, int height) {
        int screenWidth = getScreenWidth(appContext());
        // The float cast keeps the ratio from being cut to an integer: a 1920x1080 size on a
        // 1080px wide screen gives 1080 x round(607.5) = 1080 x 608.
        return new int[]{screenWidth, Math.round(height * (float) screenWidth / width)};
    }

    /**
     * Height the view takes at the screen width, measured now (before or without layout).
     */
    public static int getViewHeight(View view) {
        // AT_MOST the screen width lets the content wrap as it would across the screen, and the
        // UNSPECIFIED height lets it grow to its full height.
        view.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(view.getContext()), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Height the view wants with no constraint.
     */
    public static int measureHeight(View view) {
        // UNSPECIFIED in both directions gives the view's wanted size, so text is not wrapped at
        // any width.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    /**
     * Width the view wants with no constraint.
     */
    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    /**
     * Height of the text view when laid out at the given width.
     */
    public static int getTextHeight(TextView textView, int width) {
        // EXACTLY fixes the width, so the text wraps as it would at that width and the height
        // counts all its lines.
        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredHeight();
    }

    /**
     * Centre, on screen, of the child view with the given id; (0, 0) when it isn't there.
     */
    public static Point getViewPosition(ViewGroup container, int viewId) {
        View view = container.findViewById(viewId);
        if (view == null) {
            return new Point();
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Centre = the top-left corner on screen plus half the size: a view at (100, 200) sized
        // 50x40 gives (125, 220). Before layout the width and height are 0, so the top-left corner
        // itself is returned.
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }

    private static int getActionBarHeight(Context context) {
        // Resolves actionBarSize through the context's theme, so the result follows the theme of
        // the context passed in.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        try {
            // The default of 0 stands for an unset attribute, which the next line replaces with
            // the dp fallback.
            int size = a.getDimensionPixelSize(0, 0);
            return size > 0 ? size : Math.round(DEFAULT_ACTION_BAR_DP * metrics(context).density);
        } finally {
            // Recycled in finally, so the TypedArray goes back to the system even when reading
            // throws.
            a.recycle();
        }
    }

    private static int systemDimension(Context context, String name, int defaultDp) {
        Resources res = context.getResources();
        // getIdentifier looks the dimension up by name among the platform's resources and returns
        // 0 when there is none, which selects the dp fallback.
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : Math.round(defaultDp * metrics(context).density);
    }
}
