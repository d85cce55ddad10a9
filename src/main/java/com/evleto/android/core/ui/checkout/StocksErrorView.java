/*
 * Shows an out-of-stock error after checkout: two pluralized explanation lines around the list of
 * missing items, and a button that sends the user back to the cart. showStocksError fills the
 * texts and installs the button listener. showLoading and hideLoading switch that single button
 * between a disabled, in-progress state and an enabled state.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.lormevo.android.widgets.LoadingController;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class StocksErrorView extends FrameLayout implements LoadingController {

	private TextView subtitle;
	private TextView subtitleContent;
	private TextView subtitleStocks;
	private LormevoActionButton retryButton;
	/**
	 * Updated by showLoading and hideLoading.
	 */
	private boolean loading = false;

	public StocksErrorView(Context context) {
		this(context, null);
	}

	public StocksErrorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StocksErrorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.stocks_error, this);
		subtitle = (TextView) findViewById(R.id.se_subtitle);
		subtitleContent = (TextView) findViewById(R.id.se_subtitle_content);
		subtitleStocks = (TextView) findViewById(R.id.se_subtitle_stocks);
		((TextView) findViewById(R.id.se_title)).setTypeface(FontLoader.Companion.getInstance()
                                                                                 .loadTypeface(FontFace.MAIN_REGULAR));
		FontLoader.Companion.getInstance().applyFont(FontFace.SANS_LIGHT, subtitle, subtitleStocks);
		FontLoader.Companion.getInstance().applyFont(FontFace.SANS_REGULAR, subtitleContent);
		retryButton = (LormevoActionButton) findViewById(R.id.se_retry);
	}

	/**
	 * For a group order, the first line's plural form follows outOfStocksItems and the second
	 * follows totalItems. For a single order, both lines follow totalItems and outOfStocksItems is
	 * not used. For example, a group order with 1 missing item out of 3 picks the singular first
	 * line and the plural second line in English.
	 */
	public void showStocksError(String outOfStocks, int totalItems, int outOfStocksItems, boolean isGroupOrder, CheckoutActionListener listener) {
		// Customize subtitle
		if (isGroupOrder) {
			subtitle.setText(getResources().getQuantityString(R.plurals.checkout_thankYou_stocksError_details_groupOrder_first_singular,outOfStocksItems));
			subtitleStocks.setText(getResources().getQuantityString(R.plurals.checkout_thankYou_stocksError_details_groupOrder_second_singular,totalItems));
		} else {
			subtitle.setText(getResources().getQuantityString(R.plurals.checkout_thankYou_stocksError_details_singleOrder_first_singular,totalItems));
			subtitleStocks.setText(getResources().getQuantityString(R.plurals.checkout_thankYou_stocksError_details_singleOrder_second_singular,totalItems));
		}
		// The out-of-stock description is shown exactly as given.
		subtitleContent.setText(outOfStocks);
		// Even though the view names this button "retry", a click goes to backToCart. A null
		// listener makes the click do nothing, because it is checked when the button is clicked.
		retryButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			protected void doOnClick(View view) {
				if (listener != null) {
					listener.backToCart();
				}
			}
		});
		retryButton.refresh();
	}

	@Override
	public void showLoading() {
		loading = true;
		retryButton.showProgress();
		retryButton.setEnabled(false);
	}

	@Override
	public void hideLoading(Runnable onHidden) {
		loading = false;
		retryButton.hideProgress();
		retryButton.setEnabled(true);
		if (onHidden != null) {
			onHidden.run();
		}
	}
}
