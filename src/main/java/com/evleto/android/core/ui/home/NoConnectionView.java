/*
 * Full-screen message with a try-again button that asks a Reloadable to reload when tapped. The
 * layout is chosen by the caller or defaults to no_connection. The title text can be replaced or
 * read, and the button is exposed through a cast.
 */
package com.evleto.android.core.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.ui.widgets.buttons.CustomButton;
import com.lormevo.android.widgets.util.DebouncedClickListener;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class NoConnectionView extends LinearLayout {

    private Reloadable connectionRetrier;

    private CustomButton tryButton;

    public NoConnectionView(Context context) {
        this(context, R.layout.no_connection);
    }

    public NoConnectionView(Context context, int layout) {
        this(context, null, layout);
    }

    public NoConnectionView(Context context, AttributeSet attrs, int layout) {
        this(context, attrs, 0, layout);
    }

    /**
     * Any layout passed in must contain nc_title and nc_try_again, because both are looked up and
     * used right after inflation.
     */
    public NoConnectionView(Context context, AttributeSet attrs, int defStyleAttr, int layout) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(layout, this);

        setOrientation(VERTICAL);

        TextView title = findViewById(R.id.nc_title);
        title.setTypeface(FontLoader.Companion.getInstance().loadTypeface(FontFace.SANS_LIGHT));
        tryButton = findViewById(R.id.nc_try_again);

        tryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            protected void doOnClick(View v) {
                // setConnectionRetrier has to be called before the first tap, since the click goes
                // straight to the stored retrier.
                connectionRetrier.reload();
            }
        });
    }

    public void setConnectionRetrier(Reloadable retrier) {
        this.connectionRetrier = retrier;
    }

    /**
     * Sets message to be displayed over the view
     * @param title custom title string
     */
    public void setTitle(String title) {
        // The title view is looked up by id on each call rather than kept in a field.
        TextView textView = findViewById(R.id.nc_title);
        textView.setText(title);
    }

    public TextView getTitle() {
        return findViewById(R.id.nc_title);
    }

    /**
     * The cast succeeds only if the layout's nc_try_again is a LormevoActionButton. Otherwise it
     * throws ClassCastException.
     */
    public LormevoActionButton getTryButton() {
        return (LormevoActionButton) tryButton;
    }

    /**
     * Same as the two-argument constructor, so there are no attributes and the default style is 0.
     */
    public static NoConnectionView create(Context context, int layout) {
        return new NoConnectionView(context, layout);
    }

}
