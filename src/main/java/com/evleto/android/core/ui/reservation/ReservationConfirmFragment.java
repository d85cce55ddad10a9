/*
 * Shows the final reservation message with the app's fonts and sets the screen title to the
 * confirmation header. The title is set both on resume and when the fragment is unhidden, because
 * the activity switches screens by hiding and showing fragments.
 */
package com.evleto.android.core.ui.reservation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evleto.android.core.R;
import com.lormevo.android.widgets.util.FontFace;
import com.lormevo.android.widgets.util.FontLoader;

public class ReservationConfirmFragment extends Fragment {

    private View rootView;

    private String message;
    private String reservationCode;

    /**
     * The content is set on the instance before it is attached, so onCreateView finds the message
     * already in place.
     */
    public static ReservationConfirmFragment newInstance(String message, String reservationCode) {
        ReservationConfirmFragment instance = new ReservationConfirmFragment();
        instance.setContent(message, reservationCode);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused if onCreateView runs again; the message text is
        // still set on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.reservation_confirm, container, false);
        }

        final TextView header = (TextView) rootView.findViewById(R.id.resd_header);
        final TextView messageTV = (TextView) rootView.findViewById(R.id.resd_message);

        messageTV.setText(message);

        FontLoader.getInstance().applyFont(FontFace.MAIN_REGULAR, header);
        FontLoader.getInstance().applyFont(FontFace.SANS_REGULAR, messageTV);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.reservation_done_header);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only when the fragment becomes visible again, since onResume does not run on a
        // hide-to-show switch.
        if (!hidden) {
            getActivity().setTitle(R.string.reservation_done_header);
        }
    }

    public void setContent(String message, String reservationCode) {
        this.message = message;
        this.reservationCode = reservationCode;
    }
}
