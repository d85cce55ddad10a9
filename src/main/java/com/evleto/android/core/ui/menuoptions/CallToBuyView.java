/*
 * Dialog titled with a menu item's name that lists phone numbers, one tappable centered row per
 * entry. Each KeyValue shows its key as the row text and, when tapped, dials its value, passing a
 * call source tagged with the menu item.
 */
package com.evleto.android.core.ui.menuoptions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.ui.widgets.container.BaseDialog;
import com.evleto.android.core.utils.IntentFactory;
import com.evleto.android.core.utils.analytics.CallSource;
import com.lormevo.android.widgets.util.DebouncedClickListener;

import java.util.List;

public class CallToBuyView extends BaseDialog {

    private List<KeyValue> phoneNumbers;
    private ViewGroup phonesContainer;
    private MenuItem2 menuItem;

    /**
     * menuItem must be non-null since its name is read for the title, and the phone list is
     * iterated while the dialog is built.
     */
    public CallToBuyView(Context context, List<KeyValue> phoneNumbers, MenuItem2 menuItem) {
        super(context, R.layout.call_to_buy, menuItem.getName());
        this.phoneNumbers = phoneNumbers;
        this.menuItem = menuItem;

        findViews();
    }

    private void findViews() {
        phonesContainer = (ViewGroup) findContainerView(R.id.ctb_phones);

        addPhoneViews();
    }

    private void addPhoneViews() {
        // Clearing first means a repeated call rebuilds the rows instead of appending duplicates.
        phonesContainer.removeAllViews();

        // One params object is shared by every row: full width, wrapped height.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final int padding = getContext().getResources().getDimensionPixelSize(R.dimen.big_margin);

        TextView phoneView;
        // An empty list leaves the container empty; each listener captures its own final entry, so
        // every row dials its own number.
        for (final KeyValue phone : phoneNumbers) {
            phoneView = new TextView(getContext());

            phoneView.setText(phone.getKey());
            phoneView.setBackgroundResource(R.drawable.bg_dark_selection);
            phoneView.setPadding(padding, padding, padding, padding);
            phoneView.setGravity(Gravity.CENTER);
            phoneView.setTextAppearance(getContext(), R.style.CallToBuyPhone);

            phoneView.setOnClickListener(new DebouncedClickListener() {
                @Override
                protected void doOnClick(View v) {
                    IntentFactory.startPhoneCall(getContext(), phone.getValue(),
                            new CallSource("Menu Item", menuItem));
                }
            });

            phonesContainer.addView(phoneView, params);
        }

    }
}
