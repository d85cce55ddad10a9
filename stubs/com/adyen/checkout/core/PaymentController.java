// Stand-in for Adyen Checkout 2.x (a payment SDK; the 2.x artifacts are not used here). It talks
// to no Adyen server and charges nothing. startPayment asks the app for a payment session with an
// SDK token made for this process. handlePaymentSessionResponse reads the session the app's
// server returned: a JSON object, plain or Base64-encoded, holding "publicKey" (RSA public key as
// "<exponent hex>|<modulus hex>") and "generationTime" (milliseconds since the epoch). The card
// data is then encrypted with that key (see card/Cards), so only that server can read it.
package com.adyen.checkout.core;

import android.app.Activity;
import android.text.TextUtils;

import com.adyen.checkout.core.handler.PaymentSetupParametersHandler;
import com.adyen.checkout.core.handler.StartPaymentParametersHandler;
import com.adyen.checkout.core.model.PaymentSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

public final class PaymentController {

    private static final String SDK_TOKEN = UUID.randomUUID().toString();

    private PaymentController() {}

    public static void startPayment(Activity activity, PaymentSetupParametersHandler handler) {
        handler.onRequestPaymentSession(new PaymentSetupParameters(SDK_TOKEN));
    }

    public static void handlePaymentSessionResponse(Activity activity, String paymentSessionResponse, StartPaymentParametersHandler handler) {
        PaymentSession session;
        try {
            session = parse(paymentSessionResponse);
        } catch (CheckoutException e) {
            handler.onError(e);
            return;
        }
        handler.onPaymentInitialized(new StartPaymentParameters(new PaymentReference(session)));
    }

    private static PaymentSession parse(String response) throws CheckoutException {
        if (TextUtils.isEmpty(response)) {
            throw new CheckoutException("No payment session");
        }
        try {
            String json = response.trim();
            if (!json.startsWith("{")) {
                json = new String(Base64.getDecoder().decode(json), StandardCharsets.UTF_8);
            }
            JSONObject object = new JSONObject(json);
            return new PaymentSession(object.getString("publicKey"), new Date(object.getLong("generationTime")));
        } catch (IllegalArgumentException | JSONException e) {
            throw new CheckoutException("Invalid payment session", e);
        }
    }
}
