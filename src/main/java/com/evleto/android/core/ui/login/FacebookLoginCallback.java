/*
 * Receives the outcome of a Facebook login and turns a successful one into a login with the app's
 * own session. On success it fetches the user's profile through a Graph "me" request and passes
 * the profile JSON, the access token and its expiry to the session totals as a FACEBOOK provider
 * login. Results go through a cancelable proxy that wraps a LoginResultHandler built from the
 * activity, listener and flag given to the constructor. Each success cancels the previous proxy,
 * and cancelPending does the same from outside. A Facebook error only notifies the listener, and a
 * cancel does nothing.
 */
package com.evleto.android.core.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.core.CoreManager;
import com.evleto.android.core.R;
import com.evleto.android.core.presenter.SessionService;
import com.evleto.android.core.utils.proxy.CallbackProxy;
import com.lormevo.android.widgets.Updatable;

import org.json.JSONObject;

/**
 * Used to retrieve the information needed to log in with a Facebook token, and to manage Facebook-specific callback
 * mechanics.
 *
 */
public class FacebookLoginCallback implements FacebookCallback<LoginResult>
{
   private Activity activity;
   private Updatable listener;
   /**
    * Passed on to each LoginResultHandler, whose completeFlow uses it to choose between launching
    * a pending intent or finishing the Activity, and updating the listener.
    */
   private boolean finishOnFailure = false;


   /**
    * Proxy for the newest login; the Graph callback reads this field when it completes, not a copy
    * taken at request time.
    */
   private SessionService.CancelableLoginCallback pendingCallback;



   /**
    * Constructor for use when no listener needs to be provided.
    *
    * @param activity
    */
   public FacebookLoginCallback(Activity activity)
   {
      this.activity = activity;
   }

   /**
    * Creates a callback that reports the login result to the given listener.
    *
    * @param activity
    * @param listener
    */
   public FacebookLoginCallback(Activity activity, Updatable listener, boolean finishOnFailure)
   {
      this.activity = activity;
      this.listener = listener;
      this.finishOnFailure = finishOnFailure;
   }

   /**
    * Creates a callback without an Activity or listener.
    */
   public FacebookLoginCallback()
   {
      super();
   }

   /**
    * Sets the listener directly.
    *
    * @param listener
    */
   public void setListener(Updatable listener)
   {
      this.listener = listener;
   }

   /**
    * Cancels any pending login.
    */
   public void cancelPending()
   {
      // Nothing happens if no login has been started yet.
      if (pendingCallback != null)
      {
         pendingCallback.setCancel();
      }
   }


   /**
    * @see FacebookCallback#onSuccess(Object)
    */
   @Override
   public void onSuccess(final LoginResult result)
   {
      // A new successful result replaces any login still pending, so only the latest can deliver
      // its outcome through the active proxy.
      if (pendingCallback != null)
      {
         pendingCallback.setCancel();
      }
      // The handler takes the activity, listener and flag that are current at this moment, so a
      // later setListener call does not affect a login already in progress.
      SessionService.LoginCallback loginHandler = new LoginResultHandler(activity, listener, finishOnFailure);
      pendingCallback = CallbackProxy.create(loginHandler, SessionService.CancelableLoginCallback.class);

      // The Graph callback runs later; until then the session login has not started.
      final GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
      {

         /**
          * @see GraphRequest.GraphJSONObjectCallback#onCompleted(JSONObject, GraphResponse)
          */
         @Override
         public void onCompleted(JSONObject object, GraphResponse response)
         {
            if (object != null)
            {
               // Profile JSON without an email, for example when the email permission was
               // declined, ends in the declined-permissions error instead of a login.
               if (!TextUtils.isEmpty(object.optString("email")))
               {
                  CoreManager.getInstance().getSession().getTotals()
                        .loginWithProvider(object, result.getAccessToken().getToken(), result.getAccessToken().getExpires().getTime(), LoginProvider.FACEBOOK, pendingCallback);
               }
               else
               {
                  pendingCallback.onUserLoggedInError(new ApiException(ErrorType.AUTHENTICATION_ERROR, activity.getString(R.string.error_facebook_declinedPermissions)));
               }
            }
            else
            {
               // A null profile object produces the generic Facebook error message.
               pendingCallback.onUserLoggedInError(new ApiException(ErrorType.AUTHENTICATION_ERROR, activity.getString(R.string.error_facebook_other_message)));
            }
         }
      });
      Bundle parameters = new Bundle();
      // Restricts the profile to these fields; the email among them is the one the completion
      // callback requires.
      parameters.putString("fields", "id,email,first_name,last_name,link");
      request.setParameters(parameters);
      // Asynchronous, so onSuccess returns before any login outcome is known.
      request.executeAsync();
   }


   /**
    * @see FacebookCallback#onCancel()
    */
   @Override
   public void onCancel()
   {
   }


   /**
    * @see FacebookCallback#onError(FacebookException)
    */
   @Override
   public void onError(FacebookException error)
   {
      if (listener != null)
      {
         // Reports failure with a null source class, unlike LoginResultHandler, which passes its
         // own class.
         listener.update(new LoginActivity.LoginLaunchConfig(false, null));
      }
   }

}
