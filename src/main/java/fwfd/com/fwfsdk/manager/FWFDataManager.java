/*
 * Resolves feature-flag variations for the SDK by combining a local database cache, read through
 * dbHelper, with Retrofit requests to the flags API, and delivers each answer as an FWFResult
 * through a callback. Single lookups read the stored row on a background task, then either answer
 * from it or request the feature from the API, store the response and answer from that. Batch
 * lookups sort the keys into cached hits and three groups to fetch, wait until no key in the batch
 * has a request pending, then send up to three requests that share one FWFCounter. The unfinished
 * list and fwfResultHashMap are shared by every call on the single instance. dbHelper must be
 * loaded from a Context before any database access, and the public entry points do this first.
 */
package fwfd.com.fwfsdk.manager;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import fwfd.com.fwfsdk.FunWithFlags;
import fwfd.com.fwfsdk.manager.callback.FWFFeatureCallback;
import fwfd.com.fwfsdk.manager.callback.FWFFeaturesCallback;
import fwfd.com.fwfsdk.model.db.FWFDbHelper;
import fwfd.com.fwfsdk.model.db.FWFFallback;
import fwfd.com.fwfsdk.model.db.FWFFeature;
import fwfd.com.fwfsdk.model.db.FWFResult;
import fwfd.com.fwfsdk.model.db.FWFUser;
import fwfd.com.fwfsdk.network.FWFAPIClient;
import fwfd.com.fwfsdk.network.FWFAPIService;
import fwfd.com.fwfsdk.network.FWFPut;
import fwfd.com.fwfsdk.network.features.FWFGetFeaturesRequest;
import fwfd.com.fwfsdk.util.FWFCounter;
import fwfd.com.fwfsdk.util.FWFLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FWFDataManager {

    /**
     * Created on the first getInstance call and reused afterwards, so the tracking list and result
     * map below are shared by every caller.
     */
    private static FWFDataManager instance;

    /**
     * Set by loadDatabaseHelper; it stays null until an entry point that takes a Context has run,
     * and both deleteTable and the network callbacks read it.
     */
    private FWFDbHelper dbHelper;

    /**
     * Pending request keys, each a feature key concatenated with the access token, e.g. "promo"
     * plus "tok" gives "promotok". A key is added before its request is built, and this class
     * removes it only in the error paths shown; removeUnfinished is public.
     */
    private ArrayList<String> unfinished = new ArrayList<>();

    /**
     * Batch results keyed by feature key: cached hits from createFeaturesList, API responses and
     * fallback results all land here until returnResponse hands the map to the callback and then
     * clears it.
     */
    private HashMap<String, FWFResult> fwfResultHashMap = new HashMap<>();
    /**
     * The three fetch groups, rebuilt by createFeaturesList for each batch and read right after it
     * by getVariationsFromDB.
     */
    private HashMap<String, FWFFallback> featuresSubscribed;
    private HashMap<String, FWFFallback> featuresNotSubscribed;
    private HashMap<String, FWFFallback> featuresNotExist;
    private int finished = 0;


    public static FWFDataManager getInstance() {
        if(instance == null) {
            instance = new FWFDataManager();
        }
        return instance;
    }

    /**
     * The contains check keeps at most one entry per key, so a single removeUnfinished is enough
     * to clear it.
     */
    private void addUnfinished(String key) {
        if(unfinished != null){
            if(!unfinished.contains(key)){
                unfinished.add(key);
            }
        }
    }

    /**
     * remove(Object) drops the first matching entry; because adds are deduplicated, that clears
     * the key entirely. A key that is absent changes nothing.
     */
    public void removeUnfinished(String key) {
        if(unfinished != null){
            if(unfinished.contains(key)){
                unfinished.remove(key);
            }
        }
    }

    public boolean isUnfinished(String key){
        if(unfinished != null){
            return unfinished.contains(key);
        }
        return false;
    }

    /**
     * Returns true as soon as any batch key, suffixed with the token in the same way as
     * addUnfinished, is still pending. Each element is cast to String, and each check scans the
     * whole list.
     */
    private boolean atLeastOneIsUnfinished(Object[] featuresLists, String accesToken){
        if(unfinished != null){
            for (Object featureKey : featuresLists) {
                if(unfinished.contains(((String)featureKey).concat(accesToken))){
                    return true;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Reads the stored feature off the main thread, then decides in onPostExecute. Subscribed keys
     * always answer at once, from the row or from the fallback. Unsubscribed keys whose row is
     * missing, invalid or has no variation are fetched from the API, and the callback fires only
     * when that request ends.
     */
    void getVariationFromDB(final Context context, final String featureKey, final int subscribe, final String accessToken, final boolean isSubscribed,
                            final FWFFallback fwfFallback, final FWFFeatureCallback callback){
        loadDatabaseHelper(context);

        new AsyncTask<Void,Void,FWFFeature>(){
            @Override
            protected FWFFeature doInBackground(Void... params) {
                return dbHelper.getFeature(featureKey, accessToken);
            }

            @Override
            protected void onPostExecute(FWFFeature fwfFeature) {
                // The database helper reports a failed read by returning a feature with the key
                // "ERROR". This is tested first, so that sentinel is never served as a cached
                // variation.
                if(fwfFeature != null && fwfFeature.getKey().equals("ERROR")){
                    FWFLogger.logError("FWFDataManager - Cannot create feature variation from db");
                    FWFResult result = createErrorFWFResult(context, featureKey, accessToken, fwfFallback, "FWFDataManager - Cannot create feature variation from db");
                    callback.onFwfResponse(result);
                }
                else if(isSubscribed){
                    if(fwfFeature != null && fwfFeature.isValid()) {
                        if(fwfFeature.getVariation() == null){
                            FWFResult result = createErrorFWFResult(context, featureKey, accessToken, fwfFallback, "Variation was null");
                            callback.onFwfResponse(result);
                        }
                        else {
                            createFWFResult(fwfFeature.getVariation(), fwfFeature.getAbTest(), fwfFeature.getExplanation(), callback);
                        }
                    }
                    else {
                        // The refresh passes no fallback and no callback. The caller gets the
                        // fallback answer immediately, while the stored row is renewed for later
                        // reads.
                        updateVariationTask(context, featureKey, subscribe, accessToken);
                        // A non-null row that reaches this branch failed isValid, and the message
                        // reports that as expiry.
                        String error = fwfFeature == null ? "Feature does not exist in db" : "Feature date has expired";
                        FWFResult result = createErrorFWFResult(context, featureKey, accessToken, fwfFallback, error);
                        callback.onFwfResponse(result);
                    }
                }
                else {
                    if(fwfFeature != null && fwfFeature.isValid() && fwfFeature.getVariation() != null){
                        createFWFResult(fwfFeature.getVariation(), fwfFeature.getAbTest(), fwfFeature.getExplanation(), callback);
                    }
                    else {
                        insertOrUpdateVariationFromApi(context, featureKey, subscribe, accessToken, fwfFallback, callback);
                    }
                }
            }
        }.execute();
    }

    /**
     * Bypasses the cache entirely. The database helper is loaded first because the response
     * handler writes the fetched feature to it.
     */
    public void getVariationFromApi(final Context context, final String featureKey, final int subscribe, final String accessToken, final FWFFallback fwfFallback, final FWFFeatureCallback callback){
        loadDatabaseHelper(context);
        insertOrUpdateVariationFromApi(context, featureKey, subscribe, accessToken, fwfFallback, callback);
    }

    /**
     * Marks the key pending, then builds the call. Any exception during setup, such as one from
     * the client, the user or the config lookup, goes to createFeatureError, which answers with
     * the fallback, and the method returns without sending anything.
     */
    private void insertOrUpdateVariationFromApi(final Context context, final String featureKey, final int subscribe, final String accessToken
            , final FWFFallback fwfFallback, final FWFFeatureCallback callback){
        Call<FWFPut> fwfFeatureCall;
        try {
            FWFAPIService fwfapiService = FWFAPIClient.getFWFAPIClient();
            FWFUser user = FunWithFlags.getInstance().getUser();
            addUnfinished(featureKey.concat(accessToken));
            fwfFeatureCall = fwfapiService.getFWFFeature(featureKey, user.getAttributes(), accessToken,
                    String.valueOf(FunWithFlags.getInstance().getFwfConfig().isDebugMode()));
        }
        catch (Exception ex){
            createFeatureError(context, featureKey, subscribe, accessToken, ex.getMessage(), "FWFDataManager - Cannot create FWFAPIClient", fwfFallback, callback);
            return;
        }

        // enqueue returns at once; the request completes later in one of the two handlers below.
        fwfFeatureCall.enqueue(new Callback<FWFPut>() {
            @Override
            public void onResponse(Call<FWFPut> call, Response<FWFPut> response) {
                if(response.isSuccessful()) {
                    FWFPut json = response.body();
                    FWFFeature featureVariation = new FWFFeature(featureKey, json, subscribe, accessToken);
                    // Wraps the relevant context in commas so every entry, including the first and
                    // last, has a comma on both sides. For example "a,b" becomes ",a,b,", and a
                    // null context becomes ",null,".
                    featureVariation.setRelevantContext(String.format("%s" + json.getRelevantContext() + "%s", ",", ","));
                    // The row is stored, and the callback then gets a result built from the same
                    // feature object. With a null callback, as from updateVariationTask, only the
                    // store happens.
                    dbHelper.insertOrUpdateFeature(featureVariation);
                    createFWFResult(featureVariation.getVariation(), featureVariation.getAbTest(), featureVariation.getExplanation(), callback);
                }
                else {
                    // createFeatureError builds the fallback answer, stores a placeholder row and
                    // notifies the caller, and only then is the pending key removed.
                    createFeatureError(context, featureKey, subscribe, accessToken, "Response not successful, error code: " + response.code(), "FWFDataManager - Response not successful, error code: " + response.code(), fwfFallback, callback);
                    removeUnfinished(featureKey.concat(accessToken));
                }
            }

            @Override
            public void onFailure(Call<FWFPut> call, Throwable t) {
                // Transport or conversion failures are handled like an unsuccessful response, but
                // this path does not call removeUnfinished.
                createFeatureError(context, featureKey, subscribe, accessToken, t.getMessage(), "FWFDataManager - Problem when trying to call service", fwfFallback, callback);
            }
        });
    }

    /**
     * Classifies the keys synchronously on the calling thread, waits on a background task, then
     * runs three group requests that share one counter. Example: five keys with two valid cached
     * rows, one missing key and two subscribed rows without a variation. The two cached results go
     * into the result map at once, and the remaining groups are sent with subscribe 0 and 1. The
     * empty third group still counts, so the callback fires once, holding all five keys.
     */
    public void getVariationsFromDB(final Context context, final HashMap<String, FWFFallback> arrayCallback, final int subscribe, final String accessToken, final FWFFeaturesCallback callback) {
        loadDatabaseHelper(context);
        final Set<String> featuresKey = arrayCallback.keySet();
        // The array is captured so the background wait loop checks exactly this batch's keys.
        final String [] featuresLists = featuresKey.toArray(new String[featuresKey.size()]);

        createFeaturesList(context, arrayCallback, featuresLists);
        final HashMap<String, FWFFallback> notExist = featuresNotExist;
        final HashMap<String, FWFFallback> subscribed = featuresSubscribed;
        final HashMap<String, FWFFallback> notSubscribed = featuresNotSubscribed;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // This spins on the background thread, re-reading the pending list, and returns
                // only once every key of this batch has been removed from unfinished.
                while(getInstance().atLeastOneIsUnfinished(featuresLists, accessToken)){
                    //Wait until all thread are finished
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Starts at 0. Each of the three calls below reaches returnResponse exactly once,
                // on success, HTTP error, failure, setup exception or an empty group, so the third
                // one delivers the map.
                FWFCounter counter = new FWFCounter(0);
                // Features missing from the database and stored unsubscribed features are
                // requested with subscribe 0, and subscribed features with variation null are
                // requested with subscribe 1. These three maps are taken from the instance fields
                // right after they are built, so a second overlapping batch call does not change them.
                getVariationsFromApiHashMap(context, notExist, false,0, accessToken, callback, counter);
                getVariationsFromApiHashMap(context, subscribed, false,1, accessToken, callback, counter);
                getVariationsFromApiHashMap(context, notSubscribed, false,0, accessToken, callback, counter);
            }

        }.execute();
    }

    /**
     * Loads every stored row for the batch in one query, then sorts each requested key.
     * Unsubscribed rows with a variation that are valid become cached results, and other
     * unsubscribed rows go to the not-subscribed group. Subscribed rows without a variation go to
     * the subscribed group; with a variation they become cached results whether or not they are
     * valid. Keys with no row go to the not-exist group.
     */
    private void createFeaturesList(Context context, HashMap<String, FWFFallback> arrayCallback, String[] featuresLists) {
        featuresSubscribed = new HashMap<>();
        featuresNotSubscribed = new HashMap<>();
        featuresNotExist = new HashMap<>();

        ArrayList<FWFFeature> fwfFeatures = getInstance().getFWFFeaturesIn(context, featuresLists);
        for (Map.Entry<String, FWFFallback> entry : arrayCallback.entrySet()) {
            String key = entry.getKey();
            FWFFallback fwfFallback = entry.getValue();
            FWFFeature fwfFeature = new FWFFeature();
            fwfFeature.setKey(key);

            // A probe feature with only the key set is matched through FWFFeature's equals.
            // contains and indexOf each scan the list once.
            if(fwfFeatures.contains(fwfFeature)){
                fwfFeature = fwfFeatures.get(fwfFeatures.indexOf(fwfFeature));
                if(fwfFeature.getSubscribe() == 0) {
                    if(fwfFeature.getVariation() != null && fwfFeature.isValid()) {
                        FWFResult result = new FWFResult(fwfFeature.getVariation(), fwfFeature.getAbTest(), fwfFeature.getExplanation());
                        fwfResultHashMap.put(key, result);
                    }
                    else {
                        featuresNotSubscribed.put(key, fwfFallback);
                    }
                }
                else {
                    // For subscribed rows only the null variation is checked; isValid is not
                    // consulted here.
                    if(fwfFeature.getVariation() == null) {
                        featuresSubscribed.put(key, fwfFallback);
                    }
                    else {
                        FWFResult result = new FWFResult(fwfFeature.getVariation(), fwfFeature.getAbTest(), fwfFeature.getExplanation());
                        fwfResultHashMap.put(key, result);
                    }
                }
            }
            else {
                featuresNotExist.put(key, fwfFallback);
            }
        }
    }

    /**
     * Fetches a batch and only stores it: there is no callback. On success each feature is written
     * to the database, and on any failure createFeaturesError stores a placeholder per key.
     * Pending keys are added but not removed by this method.
     */
    public void getVariationsFromApi(final Context context, final String[] featuresList, final int subscribe, final String accessToken) {
        loadDatabaseHelper(context);

        Call<JsonObject> fwfFeatureCall;
        try {
            FWFAPIService fwfapiService = FWFAPIClient.getFWFAPIClient();
            FWFGetFeaturesRequest fwfGetFeaturesRequest = createGetFeaturesRequest(featuresList);
            for (String featureKey : featuresList){
                addUnfinished(featureKey.concat(accessToken));
            }
            fwfFeatureCall = fwfapiService.getFWFFeatures(fwfGetFeaturesRequest, accessToken, String.valueOf(FunWithFlags.getInstance().getFwfConfig().isDebugMode()));
        }
        catch (Exception ex) {
            createFeaturesError(context, featuresList, subscribe, accessToken, ex.getMessage(), "FWFDataManager - Cannot create FWFAPIClient");
            return;
        }

        fwfFeatureCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()) {
                    JsonObject json = response.body();
                    // Each top-level member of the response is treated as one feature, named by
                    // the member's key.
                    ArrayList<FWFFeature> featureVariationList = getFWFFeaturesFromJson(json, subscribe, accessToken);
                    for (int i = 0; i < featureVariationList.size(); i++) {
                        FWFFeature fwfFeature = featureVariationList.get(i);
                        fwfFeature.setRelevantContext(
                                String.format(
                                        "%s" + fwfFeature.getRelevantContext() + "%s",
                                        ",",
                                        ","
                                )
                        );
                        // This is the same object as fwfFeature, with its relevant context already
                        // wrapped in commas.
                        dbHelper.insertOrUpdateFeature(featureVariationList.get(i));
                    }
                }
                else {
                    createFeaturesError(context, featuresList, subscribe, accessToken, "Response not successful, error code: " + response.code(), "FWFDataManager - Response not successful, error code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                createFeaturesError(context, featuresList, subscribe, accessToken, t.getMessage(), "FWFDataManager - Problem when trying to call service");
            }
        });
    }

    /**
     * Passes a null fallback and a null callback, so createFeatureError skips
     * createErrorFWFResult, which would dereference the fallback, and only stores a placeholder
     * and logs.
     */
    private void createFeaturesError(Context context, String[] featuresList, int subscribe, String accessToken, String errorMessage, String error) {
        for(String feature : featuresList){
            createFeatureError(context, feature, subscribe, accessToken, errorMessage, error, null, null);
        }
    }

    /**
     * Stores a placeholder feature carrying the error message, so that later reads find an entry
     * for the key. The callback is notified only if one is given. The fallback is passed on to
     * createErrorFWFResult, which needs a non-null fallback when a callback is present; the result
     * is made before the placeholder replaces the stored variation it may fall back to.
     */
    private void createFeatureError(Context context, String featureKey, int subscribe, String accessToken, String errorMessage, String error, FWFFallback fallback, FWFFeatureCallback callback) {
        FWFResult result = callback != null ? createErrorFWFResult(context, featureKey, accessToken, fallback, error) : null;
        FWFFeature nullFeature = createNullFeatureVariation(featureKey, subscribe, accessToken, errorMessage);
        dbHelper.insertOrUpdateFeature(nullFeature);
        FWFLogger.logError(error);
        if(callback != null){
            callback.onFwfResponse(result);
        }
    }

    /**
     * The request body holds the keys plus the current user's id, email, Google client id and
     * custom data. Both callers run this inside their try block, so a missing user is handled as a
     * setup error.
     */
    private FWFGetFeaturesRequest createGetFeaturesRequest(String[] featuresList){
        FWFGetFeaturesRequest fwfGetFeaturesRequest = new FWFGetFeaturesRequest(featuresList.length);
        FWFUser user = FunWithFlags.getInstance().getUser();
        fwfGetFeaturesRequest.setFeatureList(featuresList);
        fwfGetFeaturesRequest.setUserId(user.getUserId());
        fwfGetFeaturesRequest.setEmail(user.getEmail());
        fwfGetFeaturesRequest.setGoogleClientId(user.getGoogleClientId());
        fwfGetFeaturesRequest.setCustom(user.getCustom());
        return fwfGetFeaturesRequest;
    }

    /**
     * Gson maps each member's value onto FWFFeature. The key, token and subscribe flag come from
     * the call, and the date is the moment of parsing in epoch milliseconds. getAsJsonObject
     * throws if a member's value is not a JSON object.
     */
    private ArrayList<FWFFeature> getFWFFeaturesFromJson(JsonObject json, int subscribe, String accessToken) {
        ArrayList<FWFFeature> featureVariationList = new ArrayList<>();

        FWFFeature featureVariation;
        Gson gson = new Gson();
        for(Map.Entry<String, JsonElement> entry : json.entrySet()) {
            featureVariation = gson.fromJson(json.getAsJsonObject(entry.getKey()), FWFFeature.class);
            featureVariation.setKey(entry.getKey());
            featureVariation.setAccessToken(accessToken);
            featureVariation.setDate(Calendar.getInstance().getTimeInMillis());
            featureVariation.setSubscribe(subscribe);
            featureVariationList.add(featureVariation);
        }
        return featureVariationList;
    }

    /**
     * Reassigned on every call, from whichever Context the current entry point received.
     */
    private void loadDatabaseHelper(Context context){
        dbHelper = FWFDbHelper.getInstance(context);
    }

    /**
     * The four-argument constructor builds a row that carries the error message in place of
     * fetched data.
     */
    private FWFFeature createNullFeatureVariation(String featureKey, int subscribe, String accessToken, String errorMessage) {
        return new FWFFeature(featureKey, accessToken, subscribe, errorMessage);
    }

    /**
     * The background task only enqueues the request, and enqueue returns immediately, so the task
     * ends right away. With a null fallback and callback, a later error stores a placeholder
     * without notifying anyone, and a success just stores the row.
     */
    private void updateVariationTask(final Context context, final String featureKey, final int subscribe, final String accessToken) {
        new AsyncTask<Void,Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... params) {
                insertOrUpdateVariationFromApi(context, featureKey, subscribe, accessToken, null, null);
                return true;
            }
        }.execute();
    }

    /**
     * A synchronous database read on the calling thread, with no network fallback.
     */
    public FWFFeature getSubscribedFeature(Context context, String featureKey, String accessToken) {
        loadDatabaseHelper(context);
        return dbHelper.getFeature(featureKey, accessToken);
    }

    /**
     * No counter is passed; returnResponse reads the counter only when returnManually is false.
     */
    public void getVariationsFromApiHashMapInit(Context context, HashMap<String, FWFFallback> featureList, boolean returnManually, int subscribe, String accessToken, FWFFeaturesCallback callback) {
        loadDatabaseHelper(context);
        getVariationsFromApiHashMap(context, featureList, returnManually, subscribe, accessToken, callback, null);
    }

    /**
     * Sends one request for all keys of the map. Successful features are stored and recorded in
     * the shared result map. An unsuccessful response gives every requested key a fallback result
     * and clears its pending flag, and a failure stores placeholders plus fallback results. Every
     * path, including an empty map that skips the network, ends in exactly one returnResponse.
     */
    public void getVariationsFromApiHashMap(final Context context, final HashMap<String, FWFFallback> featureList, final boolean returnManually, final int subscribe, final String accessToken, final FWFFeaturesCallback callback, final FWFCounter counter) {

        if(featureList.size() > 0){
            Call<JsonObject> fwfFeatureCall;
            try {
                FWFAPIService fwfapiService = FWFAPIClient.getFWFAPIClient();
                Set<String> set = featureList.keySet();
                String[] featuresList = set.toArray(new String[set.size()]);
                FWFGetFeaturesRequest fwfGetFeaturesRequest = createGetFeaturesRequest(featuresList);
                for (String featureKey : featuresList){
                    addUnfinished(featureKey.concat(accessToken));
                }
                fwfFeatureCall = fwfapiService.getFWFFeatures(fwfGetFeaturesRequest, accessToken, String.valueOf(FunWithFlags.getInstance().getFwfConfig().isDebugMode()));
            }
            catch (Exception ex) {
                createFeaturesHashMapError(context, featureList, subscribe, accessToken, ex.getMessage(), "FWFDataManager - Cannot create FWFAPIClient", null);
                returnResponse(fwfResultHashMap, callback, returnManually, counter);
                return;
            }

            fwfFeatureCall.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(response.isSuccessful()) {
                        JsonObject json = response.body();
                        ArrayList<FWFFeature> featureVariationList = getFWFFeaturesFromJson(json, subscribe, accessToken);
                        for(int i = 0; i< featureVariationList.size(); i++) {
                            FWFFeature fwfFeature = featureVariationList.get(i);
                            fwfFeature.setRelevantContext(
                                    String.format(
                                            "%s" + fwfFeature.getRelevantContext() + "%s",
                                            ",",
                                            ","
                                    )
                            );
                            dbHelper.insertOrUpdateFeature(featureVariationList.get(i));
                            FWFResult result = new FWFResult(fwfFeature.getVariation(), fwfFeature.getAbTest(), fwfFeature.getExplanation());
                            // Entries are keyed by what the response contains, so a requested key
                            // that is missing from the response gets no entry in this path.
                            fwfResultHashMap.put(fwfFeature.getKey(), result);
                        }
                    }
                    else {
                        for(String featureKey : featureList.keySet()){
                            FWFFallback fwfFallback = featureList.get(featureKey);
                            removeUnfinished(featureKey.concat(accessToken));
                            fwfResultHashMap.put(featureKey,
                                    createErrorFWFResult(context, featureKey, accessToken, fwfFallback,
                                            "Response not successful, error code: " + response.code() +
                                                    " - FWFDataManager - Cannot create FWFAPIClient")
                            );
                        }
                    }
                    returnResponse(fwfResultHashMap, callback, returnManually, counter);
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    createFeaturesHashMapError(context, featureList, subscribe, accessToken, t.getMessage(), "FWFDataManager - Problem when trying to call service", null);
                    returnResponse(fwfResultHashMap, callback, returnManually,counter);
                }
            });
        }
        else {
            returnResponse(fwfResultHashMap, callback, returnManually, counter);
        }
    }

    /**
     * For each key, builds the fallback result, stores a placeholder, clears the pending flag and
     * records the result in both the local map and the shared field. Fallbacks must be non-null
     * because createErrorFWFResult dereferences them. Both callers pass a null callback, so only
     * the shared map carries the results onward.
     */
    private void createFeaturesHashMapError(Context context, HashMap<String, FWFFallback> featuresList, int subscribe, String accessToken, String errorMessage, String error, FWFFeaturesCallback callback) {
        HashMap<String, FWFResult> fwfResultHashMap = new HashMap<>();
        for(String feature : featuresList.keySet()){
            FWFFallback fwfFallback = featuresList.get(feature);
            FWFResult result = createErrorFWFResult(context, feature, accessToken, fwfFallback, error);
            // The null callback keeps createFeatureError from building a second fallback result
            // for the same key.
            createFeatureError(context, feature, subscribe, accessToken, errorMessage, error, fwfFallback, null);
            removeUnfinished(feature.concat(accessToken));
            fwfResultHashMap.put(feature, result);
            this.fwfResultHashMap.put(feature, result);
        }
        if(callback != null){
            callback.onFwfResponse(fwfResultHashMap);
        }
    }

    /**
     * Does nothing when the callback is null, which is how a background refresh stores rows
     * without answering anyone.
     */
    private void createFWFResult(Object variation, boolean abTest, JsonObject explanation, FWFFeatureCallback callback) {
        FWFResult fwfResult;
        if(callback != null){
            fwfResult = new FWFResult(variation, abTest, explanation);
            callback.onFwfResponse(fwfResult);
        }
    }

    private void createFWFResultHash(Object variation, boolean abTest, JsonObject explanation, FWFFeatureCallback callback) {
        FWFResult fwfResult;
        if(callback != null){
            fwfResult = new FWFResult(variation, abTest, explanation);
            callback.onFwfResponse(fwfResult);
        }
    }

    /**
     * A synchronous query on the caller's thread. In getVariationsFromDB that is the thread that
     * started the batch, before any background work.
     */
    private ArrayList<FWFFeature> getFWFFeaturesIn(Context context, String[] featureKeys) {
        loadDatabaseHelper(context);
        return dbHelper.getFWFFeaturesIn(featureKeys);
    }

    /**
     * The map passed in is the shared field, and clear runs after the callback returns, so a
     * callback that keeps the map must copy it. In manual mode every call delivers; otherwise the
     * counter goes 1, 2, 3 and the map is delivered only on the third call.
     */
    private void returnResponse(HashMap<String, FWFResult> fwfResultHashMap, FWFFeaturesCallback callback, boolean returnManually, FWFCounter counter) {
        if(returnManually) {
            callback.onFwfResponse(fwfResultHashMap);
            fwfResultHashMap.clear();
        }
        else {
            counter.sumCounter();
            // Three matches the three group requests started in getVariationsFromDB.
            if(counter.getCounter() == 3){
                callback.onFwfResponse(fwfResultHashMap);
                fwfResultHashMap.clear();
            }
        }
    }

    /**
     * A synchronous read of the last stored variation for this key and token, used as the FROM_DB
     * fallback.
     */
    public Object getLastVariation(Context context, String featureKey, String accessToken) {
        loadDatabaseHelper(context);
        return dbHelper.getLastVariation(featureKey, accessToken);
    }

    /**
     * FROM_DB returns the last stored variation tagged "LAST_VARIATION_FALLBACK" or, if there is
     * none, the fallback value tagged "VALUE_FALLBACK". FROM_VALUE always returns the value, and
     * any other type yields null. Example: FROM_DB with no stored row returns the fallback value
     * with "VALUE_FALLBACK". fwfFallback must be non-null.
     */
    private FWFResult createErrorFWFResult(Context context, String featureKey, String accessToken,
                                           FWFFallback fwfFallback, String logMessage) {
        FWFResult result = null;
        if(fwfFallback.getType() == FWFFallback.FallbackTypes.FROM_DB){
            Object lastVariation = getLastVariation(context, featureKey, accessToken);
            if(lastVariation != null){
                result = new FWFResult(lastVariation, logMessage, "LAST_VARIATION_FALLBACK");
            }
            else {
                result = new FWFResult(fwfFallback.getValue(), logMessage, "VALUE_FALLBACK");
            }
        }
        else if(fwfFallback.getType() == FWFFallback.FallbackTypes.FROM_VALUE){
            result = new FWFResult(fwfFallback.getValue(), logMessage, "VALUE_FALLBACK");
        }
        return result;
    }

    /**
     * Needs dbHelper to have been loaded by an earlier call that received a Context.
     */
    void deleteTable(){
        dbHelper.deleteTable();
    }
}
