/*
 * Wraps the card-related server calls for checkout in bolts Tasks. Each request method builds a
 * ServerRequest and sends it through the host's RequestManager, along with an adapter that parses
 * the reply and the provider the host picks for its cart; the listener callbacks then complete a
 * TaskCompletionSource. Cards added through Braintree or Adyen are cached by card number in
 * cardsById, and fetchRegisteredCards copies the cached cvv and token fields onto the list the
 * host's totals return. Two static helpers build HTTPS page URLs under the API base host.
 */
package com.evleto.android.core.presenter;

import android.text.TextUtils;

import com.adyen.checkout.core.card.EncryptedCard;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.adapters.CardTokenAdapter;
import com.evleto.android.core.adapters.PropertiesAdapter;
import com.evleto.android.core.model.CardDetails;
import com.evleto.android.core.payment.CheckoutScreen;
import com.evleto.android.core.payment.PaymentProvider;
import com.evleto.android.core.utils.CoreUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CardRepository extends AbstractSignalSource {

    /**
     * Keyed by CardDetails.getNumber(), so a later put for the same number replaces the earlier
     * card; it exists only after onStart, so the cache methods and fetchRegisteredCards need
     * onStart to have run first.
     */
    private Map<String, CardDetails> cardsById;

    public CardRepository(CheckoutScreen host) {
        super(host);
    }

    @Override
    public void onStart() {
        // Each onStart replaces the map and drops every card cached before, while onStop leaves it
        // in place.
        cardsById = new HashMap<>();
    }

    @Override
    public void onStop() {

    }

    /**
     * Retrieves payment client token for adding card
     *
     * @param restaurantId restaurant id
     * @return client token wrapped in task
     */
    public bolts.Task<String> fetchPaymentClientToken(String restaurantId, PaymentProvider serviceType, final bolts.CancellationToken cancellationToken) {
        // Passes a null user token, which the overload's TextUtils.isEmpty check skips, so no
        // token parameter is sent.
        return fetchPaymentClientToken(restaurantId, serviceType, null, cancellationToken);
    }

    /**
     * Retrieves payment client token for adding card
     *
     * @param restaurantId restaurant id
     * @param userToken    user token
     * @return client token wrapped in task
     */
    public bolts.Task<String> fetchPaymentClientToken(String restaurantId,
                                                PaymentProvider serviceType,
                                                String userToken,
                                                final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("Order", "getPaymentClientToken");
        request.addParam("rId", restaurantId);
        request.addParam("channel", "Android");
        if (!TextUtils.isEmpty(userToken)) {
            request.addParam("token", userToken);
        }

        // serviceType must be non-null because its code is read here.
        request.addParam("serviceType", serviceType.getCode());

        // appId is added only when a restaurant is selected; both add-card requests and both URL
        // builders follow the same rule.
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            request.addParam("appId", CoreManager.getInstance().getRestaurantId());
        }
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {
                // The token is read from the "data" property of the Properties that
                // PropertiesAdapter produced, and it is set only if cancellation was not
                // requested.
                if (!cancellationToken.isCancellationRequested()) {
                    Properties props = (Properties) result.getData();
                    String token = props.getProperty("data");
                    source.setResult(token);
                }
            }

            @Override
            public void onError(Response response) {
                // The response's own error is passed on unchanged, whereas addBraintreeCard
                // replaces it with a localized message.
                source.setError(response.getError());
            }
        }, new PropertiesAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Registers a Braintree payment nonce as a card, with makeDefault sent as the string "true" or
     * "false"; the token argument is not sent but is cached with the card the server returns.
     */
    public bolts.Task<CardDetails> addBraintreeCard(String restaurantId, String nonce, boolean isDefault, final String token, final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("Order", "addCard");
        request.addParam("rId", restaurantId);
        request.addParam("serviceType", PaymentProvider.BRAINTREE.getCode());
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            request.addParam("appId", CoreManager.getInstance().getRestaurantId());
        }
        request.addParam("nonce", nonce);
        request.addParam("makeDefault", String.valueOf(isDefault));
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {
                if (!cancellationToken.isCancellationRequested()) {
                    CardDetails cardDetails = (CardDetails) result.getData();
                    // Caching before setResult means any continuation on the returned task already
                    // finds this card in cardsById.
                    cacheCardToken(cardDetails, token);

                    source.setResult(cardDetails);
                }
            }

            @Override
            public void onError(Response response) {
                // Every failure becomes the same localized add-card message, so the server's error
                // detail does not reach the caller.
                source.setError(new Exception(CoreManager.getInstance().getApplication().getResources().getString(R.string.checkout_payment_addCardError)));
            }
        }, new CardTokenAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Only the encrypted values from the Adyen EncryptedCard are added to the request, in four
     * separate parameters.
     */
    public bolts.Task<CardDetails> addAdyenCard(String restaurantId, final EncryptedCard card, boolean isDefault, final bolts.CancellationToken cancellationToken) {
        // Uses TaskCompletionSource directly instead of Task.create(); both are completed with setResult/setError and read through getTask().
        final bolts.TaskCompletionSource<CardDetails> source = new bolts.TaskCompletionSource<>();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("Order", "addCard");
        request.addParam("rId", restaurantId);

        if (CoreManager.getInstance().hasRestaurantSelected()) {
            request.addParam("appId", CoreManager.getInstance().getRestaurantId());
        }

        request.addParam("serviceType", PaymentProvider.ADYEN.getCode());
        request.addParam("cardNo", card.getEncryptedNumber());
        request.addParam("expiryMonth", card.getEncryptedExpiryMonth());
        request.addParam("expiryYear", card.getEncryptedExpiryYear());
        request.addParam("code", card.getEncryptedSecurityCode());
        request.addParam("makeDefault", String.valueOf(isDefault));
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {
                if (!cancellationToken.isCancellationRequested()) {
                    CardDetails cardDetails = (CardDetails) result.getData();
                    // The encrypted security code is cached with the returned card before the
                    // result is set.
                    cacheCardCode(cardDetails, card.getEncryptedSecurityCode());

                    source.setResult(cardDetails);
                }
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }
        }, new CardTokenAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Asks the User service for a temporary auth token with no parameters and reads it from the
     * "token" property of the reply.
     */
    public bolts.Task<String> fetchTempAuthToken(final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("User", "getTempAuthToken");
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {
                if (!cancellationToken.isCancellationRequested()) {
                    Properties props = (Properties) result.getData();
                    String token = props.getProperty("token");

                    source.setResult(token);
                }
            }

            @Override
            public void onError(Response response) {
                // Failures are reported with the add-card error message, the same one
                // addBraintreeCard uses.
                source.setError(new Exception(CoreManager.getInstance().getApplication().getResources().getString(R.string.checkout_payment_addCardError)));
            }
        }, new PropertiesAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    public static String buildAddCardUrl(String restaurantId, String userId, String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(CoreUtils.getApiBaseUrl());
        sb.append("/addCard?restId=");
        sb.append(restaurantId);
        sb.append("&l=" + CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            sb.append("&appId=");
            sb.append(CoreManager.getInstance().getRestaurantId());
        }
        sb.append("&version=");
        sb.append(CoreManager.getInstance().getSession().getVersion());
        try {
            sb.append("&token=");
            // Only token and userId are URL-encoded; for example, "a b+c" becomes "a+b%2Bc".
            // restaurantId and appId are appended as given.
            sb.append(URLEncoder.encode(token, "utf-8"));

            sb.append("&uId=");
            sb.append(URLEncoder.encode(userId, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Builds the 3-D Secure redirect URL with the same language, appId and version suffix as
     * buildAddCardUrl, but with no token or user id; id is appended unencoded.
     */
    public static String build3dsRedirectUrl(String id) {

        final StringBuilder sb = new StringBuilder();
        sb.append("https://");
        sb.append(CoreUtils.getApiBaseUrl());
        sb.append("/3ds/redirect?id=");
        sb.append(id);
        sb.append("&l=" + CoreManager.getInstance().getApplication().getString(R.string.misc_lang));
        if (CoreManager.getInstance().hasRestaurantSelected()) {
            sb.append("&appId=");
            sb.append(CoreManager.getInstance().getRestaurantId());
        }
        sb.append("&version=");
        sb.append(CoreManager.getInstance().getSession().getVersion());
        return sb.toString();

    }

    /**
     * Sends the card's number as "tok". Here a null cancellationToken is allowed, and a cancelled
     * request completes the task as cancelled.
     */
    public bolts.Task<Boolean> setDefaultCard(CardDetails cardDetails, final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("User", "setDefaultCard");
        request.addParam("tok", cardDetails.getNumber());
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    source.setCancelled();
                } else {
                    source.setResult(true);
                }
            }

            @Override
            public void onError(Response result) {
                // Any failure is reported as the localized server-down error.
                source.setError(new Exception(CoreManager.getInstance().getApplication().getResources().getString(R.string.error_serverDown)));
            }
        }, new BooleanAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Goes through the host's totals rather than the RequestManager, and merges in cached values
     * before returning the list.
     */
    public bolts.Task<List<CardDetails>> fetchRegisteredCards(final bolts.CancellationToken cancellationToken) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        getHost().getTotals().getRegisteredCards(new SessionService.RegisteredCardsCallback() {
            @Override
            public void onRegisteredCardsSuccess(List<CardDetails> cards) {
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    source.setCancelled();
                } else {
                    for (CardDetails cardDetails : cards) {
                        // For example, if card "1234" was added earlier in this session, the
                        // server's "1234" entry gets the cvv and token fields cached for it, while
                        // the other cards stay as returned.
                        if (cardsById.containsKey(cardDetails.getNumber())) {
                            cardDetails.setCvv(cardsById.get(cardDetails.getNumber()).getCvv());
                            cardDetails.setToken(cardsById.get(cardDetails.getNumber()).getToken());
                        }
                    }

                    source.setResult(cards);
                }
            }

            @Override
            public void onRegisteredCardsError(ApiException e) {
                source.setError(e);
            }
        });
        return source.getTask();
    }

    /**
     * Takes no cancellation token: the task completes with true on any success and with the
     * server-down message on any error.
     */
    public bolts.Task<Boolean> removeCard(CardDetails cardDetails) {
        final bolts.Task.TaskCompletionSource source = bolts.Task.create();
        final RequestManager requestManager = getHost().getRequestManager();
        final ServerRequest request = new ServerRequest("User", "removeCard");
        request.addParam("tok", cardDetails.getNumber());
        requestManager.send(request, new ResponseListener() {
            @Override
            public void onSuccess(Response result) {

                source.setResult(true);
            }

            @Override
            public void onError(Response result) {
                source.setError(new Exception(CoreManager.getInstance().getApplication().getResources().getString(R.string.error_serverDown)));
            }
        }, new BooleanAdapter(), getHost().providerFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Stores the value in the card's cvv field and caches the card by number, so
     * fetchRegisteredCards can copy that field onto later server lists.
     */
    public void cacheCardToken(CardDetails cardDetails, String token) {
        cardDetails.setCvv(token);
        cardsById.put(cardDetails.getNumber(), cardDetails);
    }

    /**
     * Stores the value in the card's token field and caches the card by number; for a given
     * number, only the last CardDetails object put is kept.
     */
    public void cacheCardCode(CardDetails cardDetails, String code) {
        cardDetails.setToken(code);
        cardsById.put(cardDetails.getNumber(), cardDetails);
    }

}
