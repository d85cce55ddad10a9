// Stand-in for Braintree Android 2.x (a payment SDK; the 2.x artifacts are not used here). It
// talks to no Braintree server and charges nothing: the fragment holds the authorization and the
// listeners, and Card.tokenize checks the card data it is given and hands back a nonce.
package com.braintreepayments.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment extends Fragment {

    static final String TAG = "com.braintreepayments.api.BraintreeFragment";

    private String authorization;
    private final List<BraintreeListener> listeners = new ArrayList<BraintreeListener>();

    public BraintreeFragment() {}

    /**
     * Returns the activity's fragment, added on the first call. An empty authorization (client
     * token or tokenization key) is refused.
     */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        // Only an empty authorization is refused here. Braintree's own fragment also parses the
        // authorization and throws this exception for anything that is neither a tokenization key
        // nor a client token.
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        FragmentManager fm = activity.getFragmentManager();
        BraintreeFragment fragment = (BraintreeFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new BraintreeFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        fragment.authorization = authorization;
        return fragment;
    }

    public <T extends BraintreeListener> void addListener(T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public <T extends BraintreeListener> void removeListener(T listener) {
        listeners.remove(listener);
    }

    List<BraintreeListener> getListeners() {
        return new ArrayList<BraintreeListener>(listeners);
    }
}
