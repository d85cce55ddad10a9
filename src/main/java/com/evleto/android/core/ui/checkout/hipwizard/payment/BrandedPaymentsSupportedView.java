/*
 * A full-screen vertical panel, inflated from a layout, that shows a title, a subtitle and an OK
 * button, each styled with a font from the shared font loader. Its only output is the OK click.
 * When a close listener has been set through setCardCloseInterface, the click reports a
 * PaymentCloseContext that is dismissable, marks the operation as performed and is not default.
 * Without a listener the button does nothing.
 */
package com.evleto.android.core.ui.checkout.hipwizard.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.home.LormevoActionButton;
import com.evleto.android.core.ui.widgets.container.CloseListener;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class BrandedPaymentsSupportedView extends LinearLayout {

    private LormevoActionButton okButton;

    private CloseListener cardCloseInterface;

    public BrandedPaymentsSupportedView(Context context) {
        this(context, null);
    }

    public BrandedPaymentsSupportedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        // Being clickable makes the panel consume touches, so taps don't reach views beneath it
        // while it is laid over other content.
        setClickable(true);
        setBackgroundColor(getResources().getColor(R.color.white));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.branded_payments_supported, this);

        TextView title = findViewById(R.id.bps_title);
        title.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.MAIN_REGULAR));

        final TextView subtitle = findViewById(R.id.bps_subtitle);
        subtitle.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));

        okButton = findViewById(R.id.bps_ok);
        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View view) {
                if (cardCloseInterface != null) {
                    cardCloseInterface.close(new PaymentCloseContext(true, true, false));
                }
            }
        });
        okButton.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_REGULAR));
    }


    /**
     * Replaces any earlier listener, and passing null makes the OK button inert. The field is read
     * at click time, so it may be set any time after construction.
     */
    public void setCardCloseInterface(CloseListener cardCloseInterface) {
        this.cardCloseInterface = cardCloseInterface;
    }
}
