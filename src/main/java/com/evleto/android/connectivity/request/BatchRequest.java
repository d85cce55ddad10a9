/*
 * Bundles several pending requests into one call whose response is a JSON array with one element
 * per sub-request, in the same order as requests. The parser installed in the constructor reads
 * each element with the sub-request's own parser when it has one, or else with a ModelParser for
 * that sub-request, and returns the list of Responses. The listener then fans out: a successful
 * batch sends each sub-response to its request's listener by index, and a failed batch passes the
 * same error Response to every sub-request's listener.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.JsonParser;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

public class BatchRequest extends ParsedRequest {

    private List<PendingRequest> requests = new ArrayList<PendingRequest>();

    public BatchRequest() {
        setParser(new JsonParser() {
            @Override
            public Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
                List<Response> responses = new ArrayList<Response>();
                in.beginArray();
                int callIndex = 0;
                while (in.hasNext()) {
                    Response response = null;
                    // callIndex must stay in step with requests; an array longer than the list
                    // throws IndexOutOfBoundsException.
                    PendingRequest callback = requests.get(callIndex);
                    if (callback instanceof ParsedRequest) {
                        response = JsonUtils.parseJson(in, ((ParsedRequest) callback).getParser());
                    } else {
                        response = JsonUtils.parseJson(in, new ModelParser(callback) {
                            @Override
                            public Object read(com.google.gson.stream.JsonReader in) throws java.io.IOException {
                                // Reads the element as a single response object, skipping the
                                // array wrapper that BaseResponseParser.read expects.
                                return readObject(in);
                            }
                        });
                    }
                    responses.add(response);
                    callIndex++;
                }
                in.endArray();
                return responses;
            }
        });
        setListener(new ResponseListener() {
            @Override
            public void onSuccess(Response response) {
                List<Response> responses = (List<Response>) response.getData();
                int responsesLength = responses.size();
                // Loops over the responses, not the requests, so a shorter array leaves the
                // trailing sub-requests with no listener call at all.
                for (int index = 0; index < responsesLength; index++) {
                    Response subResponse = responses.get(index);
                    ResponseListener listener = requests.get(index).getListener();
                    if (subResponse.hasError()) {
                        listener.onError(subResponse);
                    } else {
                        listener.onSuccess(subResponse);
                    }
                }
            }

            @Override
            public void onError(Response response) {
                int requestsLength = requests.size();
                for (int index = 0; index < requestsLength; index++) {
                    requests.get(index).getListener().onError(response);
                }
            }
        });
    }

    public List<PendingRequest> getRequests() {
        return this.requests;
    }
}
