/*
 * Builds a vertical stack of AddressItemView rows from a list and rebuilds it fully on each
 * populate call. Each row reports taps through AddressChosenListener. The row whose
 * getLatitudeBits equals that of the selected address gets the check mark. An empty list shows a
 * single centered no-addresses text instead of rows.
 */
package com.evleto.android.core.ui.widgets.address;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.model.Address3;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

import java.util.List;

public class AddressListView extends LinearLayout {

    private int itemBottomMargin;

    public AddressListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        // Read once at construction. Each row uses it as its bottom margin, and the empty-state
        // text uses twice its value.
        itemBottomMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.big_margin);
    }

    /**
     * addresses must be non-null. listener is only dereferenced on a tap, so a null listener fails
     * only at that point.
     */
    public void populate(List<Address3> addresses, Address3 selected, final AddressChosenListener listener) {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        removeAllViews();

        if (addresses.isEmpty()) {
            TextView textView = new TextView(getContext());
            textView.setTypeface(FontLoader.getInstance().loadTypeface(FontFace.MAIN_LIGHT));
            textView.setTextColor(getResources().getColor(R.color.subtitle_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_small));
            textView.setGravity(Gravity.CENTER);
            textView.setText(R.string.settings_noAddresses);
            LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Example: if big_margin resolves to 16px, the empty text gets 32px of space below it.
            textParams.bottomMargin = itemBottomMargin * 2;
            addView(textView, textParams);
        } else {
            for (int i = 0; i < addresses.size(); i ++) {
                final Address3 address = addresses.get(i);
                AddressItemView view = new AddressItemView(getContext());
                // Rows built here never show the info line, because info is passed as null.
                view.bind(address, null, false);
                // Each listener captures its own final address, so tapping row i always reports
                // addresses.get(i).
                view.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    protected void doOnClick(View view) {
                        listener.onAddressChosen(address);
                    }
                });
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.bottomMargin = itemBottomMargin;
                // Only getLatitudeBits is compared, so a selected object from another list still
                // checks the matching row. Several rows get checked if they share the value, and a
                // null selected checks none.
                if (selected != null && selected.getLatitudeBits() == address.getLatitudeBits()) {
                    view.setChecked(true);
                } else {
                    view.setChecked(false);
                }
                addView(view, params);
            }
        }
    }
}
