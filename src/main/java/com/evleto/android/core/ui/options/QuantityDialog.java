/*
 * Dialog with plus and minus buttons for picking a quantity from 1 to 30. The value goes to the
 * listener's onIndexChanged only when OK is pressed, and cancel just hides the dialog. setQuantity
 * keeps the stored value inside that range and updates both buttons on each change.
 */
package com.evleto.android.core.ui.options;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.container.BaseDialog;

public class QuantityDialog extends BaseDialog {
	private FrameLayout plusButton;
	private FrameLayout minusButton;
	private TextView valueView;
	private View okButton;
	private View cancelButton;
	private int maxQuantity = 30;

	private HeightListener listener;
	private int quantity;

	public QuantityDialog(Context context, String title, Integer quantity, HeightListener listener) {
		super(context, R.layout.select_quantity_content, title);
		this.listener = listener;

		initViews();

		// The Integer is unboxed here, so it must not be null. A value outside 1 to 30 leaves the
		// stored quantity at 0, while the buttons still follow the requested value.
		setQuantity(quantity);
	}

	private void initViews() {
		plusButton = (FrameLayout) findContainerView(R.id.sq_plus);
		minusButton = (FrameLayout) findContainerView(R.id.sq_minus);
		valueView = (TextView) findContainerView(R.id.sq_value);

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// increase quantity
				int quantity = getQuantity() + 1;
				setQuantity(quantity);
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// decrease quantity
				int quantity = getQuantity() - 1;
				setQuantity(quantity);
			}
		});

		okButton = findContainerView(R.id.quantity_ok);
		cancelButton = findContainerView(R.id.quantity_cancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				listener.onIndexChanged(getQuantity());
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	private int getQuantity() {
		return quantity;
	}

	private void setQuantity(int value) {
		// Values out of range are not stored, but the buttons are set from the requested value: 1
		// or less disables minus so the count cannot drop below 1, and 30 or more disables plus.
		if (value > 0 && value <= maxQuantity) {
			quantity = value;
		}
		if (value < 2) {
			minusButton.setEnabled(false);
		} else {
			minusButton.setEnabled(true);
		}
		if (value >= maxQuantity) {
			plusButton.setEnabled(false);
		} else {
			plusButton.setEnabled(true);
		}

		valueView.setText(String.valueOf(quantity));
	}
}
