/*
 * Sends review actions to the server as Review requests through the host's RequestManager and
 * turns the callback-style ResponseListener into bolts Tasks. submitReview builds a save request
 * from a Feedback, and dismissReview builds a dismiss request for an order id. Both parse the
 * reply with BooleanAdapter and the host's parser for its cart, and complete the task with the
 * Boolean reply or the response error.
 */
package com.evleto.android.core.presenter;

import com.google.gson.stream.JsonWriter;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.ServerRequest;
import com.evleto.android.connectivity.request.RequestManager;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.core.adapters.BooleanAdapter;
import com.evleto.android.core.model.Feedback;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.payment.CheckoutScreen;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Set;

public class ReviewPresenter extends AbstractSignalSource implements ReviewContract {

    public ReviewPresenter(CheckoutScreen c) {
        super(c);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public bolts.Task<Boolean> submitReview(Feedback feedback) {
        final bolts.TaskCompletionSource<Boolean> source = new bolts.TaskCompletionSource<>();
        final RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Review", "save");
        // Parameters come from the Feedback getters as they stand: author as dinerId, title as
        // restId, comment as orderUnivId, score as rating text, reference as description, and the
        // feedback's own JSON as selRatings.
        request.addParam("dinerId", feedback.getAuthor());
        request.addParam("restId", feedback.getTitle());
        request.addParam("orderUnivId", feedback.getComment());
        request.addParam("rating", String.valueOf(feedback.getScore()));
        request.addParam("description", feedback.getReference());
        request.addParam("selRatings", feedback.toJson());
        // tagIds is left out, rather than sent empty, when there are no tags.
        if (!feedback.getTags().isEmpty()) {
            request.addParam("tagIds", toJsonArray(feedback.getTags()));
        }
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onSuccess(Response response) {
                // The reply data must be a Boolean; the cast fails otherwise.
                source.setResult((Boolean) response.getData());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }

        };
        requestManager.executeWithCallback(request, listener, new BooleanAdapter(), getHost().parserFor(getHost().getCart()));
        return source.getTask();
    }

    @Override
    public bolts.Task<Boolean> dismissReview(Order order) {
        final bolts.TaskCompletionSource<Boolean> source = new bolts.TaskCompletionSource<>();
        final RequestManager requestManager = getHost().getRequestManager();
        ServerRequest request = new ServerRequest("Review", "dismiss");
        request.addParam("orderUnivId", order.getId());
        ResponseListener listener = new ResponseListener() {

            @Override
            public void onSuccess(Response response) {
                source.setResult((Boolean) response.getData());
            }

            @Override
            public void onError(Response response) {
                source.setError(response.getError());
            }

        };
        requestManager.executeWithCallback(request, listener, new BooleanAdapter(), getHost().parserFor(getHost().getCart()));
        return source.getTask();
    }

    /**
     * Writes the tags as a JSON string array in the set's iteration order, so tags 4 and 9 give
     * ["4","9"]; on IOException whatever was written so far is returned.
     */
    private String toJsonArray(Set<String> tags) {
        StringWriter writer = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            jsonWriter.beginArray();
            for (String tag: tags) {
                jsonWriter.value(tag);
            }
            jsonWriter.endArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

}
