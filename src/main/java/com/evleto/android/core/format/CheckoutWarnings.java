/*
 * Builds and removes two banner views inside a caller's layout: a checkout notice shown when the
 * order's version timestamp is within two hours, and a stocks warning that fades in and asks the
 * caller to refresh. Each banner is found again by its view tag, so repeated calls replace or
 * reuse the existing view instead of stacking copies.
 */
package com.evleto.android.core.format;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Order2;
import com.evleto.android.core.ui.widgets.UpdatedStocksWarning;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckoutWarnings {

  /**
   * Does nothing unless isRecentlyCheckedOut holds; top true inserts the banner as the first
   * child, otherwise it is appended after the existing children.
   */
  public static void showCheckoutWarning(ViewGroup mainView, Order2 order, boolean top) {
    if(isRecentlyCheckedOut(order)) {
      FrameLayout.LayoutParams warningLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      warningLP.gravity = Gravity.TOP;

      // Removing the previous tagged banner keeps at most one checkout notice in the layout across
      // repeated calls.
      View existing = mainView.findViewWithTag("CHECKOUT_WARNING");
      if(existing != null) {
        mainView.removeView(existing);
      }

      SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");

      TextView warningView = new TextView(mainView.getContext());
      warningView.setGravity(Gravity.CENTER);
      int margin = mainView.getResources().getDimensionPixelSize(R.dimen.main_margin);
      warningView.setPadding(margin, margin, margin, margin);
      warningView.setBackgroundColor(mainView.getResources().getColor(R.color.yellow_warning));
      warningView.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
      // The version is read as epoch milliseconds and shown as hours and minutes in the default
      // time zone, for example 14:05.
      warningView.setText(mainView.getResources().getString(R.string.restaurant_checkedOut,fmt.format(new Date(order.getVersion()))));
      warningView.setTextColor(mainView.getResources().getColor(R.color.black));
      warningView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainView.getResources().getDimensionPixelSize(R.dimen.text_size_small));
      warningView.setTag("CHECKOUT_WARNING");

      if(!top) {
        mainView.addView(warningView, warningLP);
      } else {
        mainView.addView(warningView, 0, warningLP);
      }

    }
  }

  /*
   * Whether the order was checked out within the last two hours
   */
  public static boolean isRecentlyCheckedOut(Order2 order) {
    long now = System.currentTimeMillis();
    // A zero version means no checkout; two hours is 2 * 60 * 60 * 1000 = 7,200,000 ms, and a
    // version later than now gives a negative difference, which also passes.
    return order.getVersion() != 0 && (now - order.getVersion()) <= (2 * 60 * 60 * 1000);
  }

  /**
   * Returns the tagged warning already in the layout if present, so the listener and fade-in are
   * set up only when the view is first created.
   */
  public static UpdatedStocksWarning getStocksWarning(final FrameLayout mainView, final View.OnClickListener refreshCallback) {
    View existing = mainView.findViewWithTag("STOCKS_WARNING");
    if(existing != null) {
      return (UpdatedStocksWarning)existing;
    }


    final UpdatedStocksWarning warningView = new UpdatedStocksWarning(mainView.getContext());
    FrameLayout.LayoutParams warningLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    warningLP.gravity = Gravity.TOP;

    warningView.setOnClickListener(new DebouncedClickListener() {
      @Override
      protected void doOnClick(View v) {
        // The loading state is shown before the callback runs, and the callback receives the
        // warning view itself.
        warningView.showLoading();
        refreshCallback.onClick(warningView);
      }
    });
    warningView.setTag("STOCKS_WARNING");

    warningView.setAlpha(0f);


    mainView.addView(warningView, warningLP);

    warningView.animate().alpha(1f).start();

    return warningView;
  }

  public static void removeStocksWarning(final FrameLayout layout) {
    final View existing = layout.findViewWithTag("STOCKS_WARNING");
    if(existing != null) {
      // Removal waits for the fade-out to end; if no tagged view exists, nothing happens.
      existing.animate().alpha(0f).withEndAction(new Runnable() {
        @Override
        public void run() {
          layout.removeView(existing);
        }
      });
    }
  }

}
