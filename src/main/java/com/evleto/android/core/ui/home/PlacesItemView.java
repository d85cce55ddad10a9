/*
 * Base class for home list rows. Its bind installs a debounced click handler that either opens the
 * restaurant screen for the branch or, if the requested order type is unavailable there, shows a
 * closable message dialog. The subclasses call this bind first and then fill in their own views.
 * The AtomicReference passed in goes straight to DebouncedClickListener, so rows that share it
 * share its state.
 */
package com.evleto.android.core.ui.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address2;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.CuisineCatalog;
import com.evleto.android.core.model.OrderType;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.analytics.gtm.EventSource;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.concurrent.atomic.AtomicReference;

public abstract class PlacesItemView extends LinearLayout {

    public PlacesItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only branch, orderType, userAddress, clickListener and source are used here. The rest exist
     * so that subclasses can override with the same signature.
     */
    public void bind(final Branch branch, final OrderType orderType, final Address2 userAddress, final long currentTime, Currency currency, CuisineCatalog cuisines, AtomicReference<Boolean> clickListener, boolean showSeparator, final EventSource source) {
        setOnClickListener(new DebouncedClickListener(clickListener) {
            @Override
            protected void doOnClick(View v) {
                // A null or UNDEFINED order type always navigates. A concrete type navigates only
                // when isOrderTypeAvailable accepts it for this branch; otherwise the dialog is
                // shown.
                if (orderType == null || orderType == OrderType.UNDEFINED || CoreUtils.isOrderTypeAvailable(orderType, branch)) {
                    // source is dereferenced here at click time, so it must not be null.
                    Intent intent = IntentFactory.createRestaurantIntent(getContext(), branch, userAddress, orderType, source.getSource());
                    getContext().startActivity(intent);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.locationList_wrongType);
                    builder.setCancelable(false);
                    builder.setNegativeButton(R.string.misc_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    // A touch outside the dialog also closes it, in addition to the close button.
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                }
            }
        });
    }
}
