/*
 * Shows a room-number entry field with a title and subtitle, and gives access to its text, error
 * message and keyboard "done" action. The done action goes to a click listener through
 * CoreUtils.setOnDoneAction. setOnDoneListener stores the listener and registers it again on the
 * input. focusInput moves focus right away and shows the keyboard on the input 600 ms later.
 */
package com.evleto.android.core.ui.checkout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.evleto.android.core.utils.CoreUtils;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class RoomNumberView extends FrameLayout {

    private EditText roomNoInput;
    private TextView subtitle;
    private TextView title;
    /**
     * Holds the listener last passed to setOnDoneListener; it is null until that method is called.
     */
    private View.OnClickListener doneListener;

    public RoomNumberView(Context context) {
        this(context, null);
    }

    public RoomNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoomNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context)
                      .inflate(R.layout.room_with_a_view, this);
        roomNoInput = (EditText) findViewById(R.id.rwv_room_no);
        title = (TextView) findViewById(R.id.rwv_title);
        subtitle = (TextView) findViewById(R.id.rwv_subtitle);
        title.setTypeface(FontLoader.Companion.getInstance()
                                              .loadTypeface(FontFace.MAIN_REGULAR));
        subtitle.setTypeface(FontLoader.Companion.getInstance()
                                                 .loadTypeface(FontFace.SANS_LIGHT));
        // At this point doneListener is still null, so the done action is registered with null
        // until setOnDoneListener supplies a listener.
        CoreUtils.setOnDoneAction(roomNoInput, doneListener);
    }

    /**
     * Focus first goes to the subtitle. The runnable then brings the keyboard up for the
     * room-number input after the 600 ms delay.
     */
    public void focusInput() {
        subtitle.requestFocus();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                CoreUtils.showKeyboardOnFocus(roomNoInput);
            }
        }, 600l);
    }

    public void setError(String error) {
        // Passing null clears any error shown on the input, as EditText.setError does.
        roomNoInput.setError(error);
    }

    /**
     * Returns the raw input without trimming, so it may be empty or contain only spaces.
     */
    public String getRoomNo() {
        return roomNoInput.getText()
                          .toString();
    }

    public void setRoomNo(String text) {
        roomNoInput.setText(text);
    }

    /**
     * Stores the listener and also registers it with the input, replacing the null registered in
     * the constructor.
     */
    public void setOnDoneListener(OnClickListener listener) {
        this.doneListener = listener;
        CoreUtils.setOnDoneAction(roomNoInput, listener);
    }
}
