/*
 * Turns each pending request into a Volley POST to the configured URL and routes the outcome back
 * to the request's listener. A request carrying file content becomes a multipart upload; any other
 * becomes a form POST. Both carry the codec-built message and ask for JSON output. Sending runs
 * through the base loader's queue, normally from an AsyncTask. Responses are mapped by HTTP status
 * and content type to Response objects, with JSON bodies parsed by the codec. Errors found in
 * received responses are also recorded in a ten-entry ring buffer.
 */
package com.evleto.android.connectivity.http;

import android.os.AsyncTask;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorListener;
import com.evleto.android.connectivity.ErrorType;
import com.evleto.android.connectivity.RequestHandler;
import com.evleto.android.connectivity.RequestLoader;
import com.evleto.android.connectivity.ResponseListener;
import com.evleto.android.connectivity.request.ErrorRingBuffer;
import com.evleto.android.connectivity.request.PendingRequest;
import com.evleto.android.connectivity.request.Response;
import com.evleto.android.connectivity.request.ResponseProcessor;
import com.evleto.android.connectivity.utils.GeneralUtils;
import com.evleto.android.connectivity.utils.IOUtils;
import com.evleto.android.connectivity.utils.Settings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestLoader extends BaseHttpLoader implements RequestLoader
{
  /**
   * Builds the MESS field for outgoing requests and parses JSON response bodies into Response
   * objects.
   */
  private RequestHandler codec = new ResponseProcessor();
  /**
   * Receives only errors derived from received responses; failures Volley reports through the
   * error listener go to the request's listener alone.
   */
  private ErrorListener errorSink = new ErrorRingBuffer();
  /**
   * Null when the no-argument constructor is used; it is handed to obtainQueue as the cache
   * location.
   */
  private File cacheDir;

  public HttpRequestLoader()
  {
    super();
  }

  public HttpRequestLoader( Settings settings, File cacheDir )
  {
    super( settings );
    this.cacheDir = cacheDir;
  }

  @Override
  public void load( PendingRequest request )
  {
    GeneralUtils.log( tag, "Start Sending async Request ..." );

    SendRequestTask task = new SendRequestTask( request );
    // A request already marked cancelled is built and queued on the calling thread; any other is
    // handed to the AsyncTask, which does the same in the background.
    if ( request.isCancelled() ) {
      task.runRequest( request );
    } else {
      task.execute( request );
    }
  }

  /**
   * Both request kinds share one success listener, so status mapping, error recording and listener
   * dispatch are identical for uploads and form posts.
   */
  private Request buildRequest( final PendingRequest request, final ResponseListener listener )
  {
    com.android.volley.Response.Listener<NetworkResponse> successListener = new com.android.volley.Response.Listener<NetworkResponse>()
    {
      @Override
      public void onResponse( NetworkResponse networkResponse )
      {
        Response processedResponse = null;
        if ( networkResponse != null )
        {
          // Only 200 has its body parsed; e.g. 503 maps to a server communication error, 404 to
          // not found, 403 to access denied, and 302 or 204 to an illegal status error.
          if ( networkResponse.statusCode == 200 )
          {
            processedResponse = parseResponse( request, networkResponse, new ByteArrayInputStream( networkResponse.data ) );
          }
          else
            if ( ( networkResponse.statusCode == 500 ) || ( networkResponse.statusCode == 503 ) )
            {
              processedResponse = new Response( new ApiException( ErrorType.SERVER_COMMUNICATION_ERROR, "Server communication error!" ) );
            }
            else
              if ( networkResponse.statusCode == 404 )
              {
                processedResponse = new Response( new ApiException( ErrorType.RESOURCE_NOT_FOUND_ERROR, "Resource not found" ) );
              }
              else
                if ( networkResponse.statusCode == 403 )
                {
                  processedResponse = new Response( new ApiException( ErrorType.RESOURCE_ACCESS_DENIED_ERROR, "Access denied" ) );
                }
                else
                {
                  processedResponse = new Response( new ApiException( ErrorType.ILLEGAL_RESPONSE_STATUS_ERROR, "Illegal response status!" ) );
                }
        }
        else
        {
          // A null response is treated as a missing entity rather than as a status error.
          processedResponse = new Response( new ApiException( ErrorType.NO_RESPONSE_ENTITY_ERROR, "Response has no entity set!" ) );
        }

        // Every branch above assigns processedResponse, so it is never null here.
        if ( processedResponse.hasError() )
        {
          // Errors are recorded in the ring buffer as well as logged and passed to the listener;
          // successful responses are not recorded.
          errorSink.onError( processedResponse.getError() );
          GeneralUtils.log( tag, "Received an error [C:" + processedResponse.getError().getErrorType().getCode() + " V:" + processedResponse.getError().getDetail() );
          listener.onError( processedResponse );
        }
        else
        {
          listener.onSuccess( processedResponse );
        }
      }

    };

    com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener()
    {
      @Override
      public void onErrorResponse( VolleyError volleyError )
      {
        // Every Volley-reported failure maps to a server communication error, with the original
        // VolleyError kept as the cause.
        listener.onError( new Response( new ApiException( ErrorType.SERVER_COMMUNICATION_ERROR, "Server communication error!", volleyError ) ) );
      }
    };

    Request customURLRequest = null;
    byte[] fileContent = request.getFileContent();
    if (fileContent != null) {
      // Null headers make the request fall back to Volley's default headers.
      MultipartRequest multipartRequest = new MultipartRequest( config.buildUrl(), null, successListener, errorListener );
      // The upload always uses field "file", file name "avatar.png" and type image/png.
      multipartRequest.addFileField( fileContent, "file", "avatar.png", "image/png" );
      try {
        // The callback gets the request after the file part is written but before the text fields,
        // so any fields it adds come before MESS in the body.
        if ( request.hasCallback())
        {
          request.getCallback().onResult( multipartRequest );
        }

        Map<String, String> requestParams = new HashMap<String, String>();
        multipartRequest.addTextField("MESS", codec.buildUrl( request, config.getApiVersion(), config.getAppVersion(), config.getEnvironment(), config.isStandalone(), config.isBranded(), config.getSessionToken() ) );
        multipartRequest.addTextField("out", "json");
        multipartRequest.addTextField("_AJAX", "true");
      } catch( IllegalCharsetNameException ice ) {
        throw new AssertionError( ice );
      } catch( UnsupportedCharsetException ice ) {
        throw new AssertionError( ice );
      }
      customURLRequest = multipartRequest;
    } else {
        // The form-POST variant: Volley calls getParams to encode the body, and each delivered
        // response goes through the shared success listener.
        customURLRequest = new Request( Request.Method.POST, config.buildUrl(), errorListener )
        {
          @Override
          protected void deliverResponse( Object response )
          {
            notifyListener( (NetworkResponse) response );
          }

          @Override
          protected Map<String, String> getParams()
          {
            Map<String, String> requestParams = new HashMap<String, String>();

            // Recomputed every time getParams runs, so the message reflects the configuration at
            // send time.
            String url = codec.buildUrl( request, config.getApiVersion(), config.getAppVersion(), config.getEnvironment(), config.isStandalone(), config.isBranded(), config.getSessionToken() );
            GeneralUtils.log( tag, url );

            requestParams.put( "_AJAX", "true" );
            requestParams.put( "MESS", url );
            requestParams.put( "out", "json" );

            // The callback gets the mutable map and can add or replace fields before it is
            // returned.
            if ( request.hasCallback() )
            {
              request.getCallback().onResult( requestParams );
            }

            return requestParams;
          }

          @Override
          protected com.android.volley.Response<NetworkResponse> parseNetworkResponse( NetworkResponse response )
          {
            // Every network response is passed on unchanged, so status handling happens in the
            // success listener rather than here.
            return com.android.volley.Response.success( response, HttpHeaderParser.parseCacheHeaders( response ) );
          }

          protected void notifyListener( NetworkResponse networkResponse )
          {
            successListener.onResponse( networkResponse );
          }
        };
    }

    // The timeout comes from the configuration, 30 seconds unless overridden; responses are not
    // cached even though the queue has a disk cache.
    customURLRequest.setRetryPolicy(new DefaultRetryPolicy( config.getTimeoutMillis(), -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
    customURLRequest.setShouldCache(false);

    return customURLRequest;
  }

  private Response parseResponse( PendingRequest request, NetworkResponse networkResponse, InputStream is )
  {
    Response response;
    // The header must contain "application/json": "application/json; charset=utf-8" passes, while
    // "text/html" yields an illegal content type error.
    String contentType = networkResponse.headers.get( "Content-Type" );
    if ( ( contentType != null ) && contentType.contains( "application/json" ) )
    {
      GeneralUtils.log( tag, "We received a json response" );

      if ( is != null )
      {
        StringWriter sw = new StringWriter();
        try
        {
          // The body is always decoded as UTF-8, whatever charset the header names.
          IOUtils.copy( new InputStreamReader( is, "UTF-8" ), sw );
        }
        catch ( UnsupportedEncodingException e )
        {
          e.printStackTrace();
        }

        // The codec gets the whole body text together with the pending request.
        response = codec.parseResponse( sw.toString(), request );
      }
      else
      {
        response = new Response( new ApiException( ErrorType.NO_RESPONSE_ENTITY_ERROR, "Response InputStream is null!" ) );
      }
    }
    else
    {
      response = new Response( new ApiException( ErrorType.ILLEGAL_RESPONSE_CONTENT_TYPE_ERROR, "Response has an illegal content type for request." ) );
    }
    return response;
  }

  /**
   * Empty override, so no extra setup runs when the queue is created.
   */
  @Override
  protected void onQueueCreated( RequestQueue queue )
  {
  }

  private class SendRequestTask extends AsyncTask< PendingRequest, Void, Void >
  {
    private PendingRequest request;
    /**
     * Listener that receives the outcome; the one-argument constructor takes it from the request.
     */
    private ResponseListener config;

    @Override
    protected Void doInBackground( PendingRequest... requests )
    {
      // Runs on the AsyncTask background thread and forwards the requests passed to execute.
      return runRequest( requests );
    }

    public SendRequestTask( PendingRequest request )
    {
      this( request, request.getListener() );
    }

    public SendRequestTask( PendingRequest request, ResponseListener config )
    {
      this.request = request;
      this.config = config;
    }

    private Request dispatch( Request request ) throws IOException
    {
      // Creates and starts the shared queue on first use, so the first dispatch also sets up the
      // disk cache.
      RequestQueue queue = obtainQueue( HttpRequestLoader.this.cacheDir );

      GeneralUtils.log( tag, "Sending request" );
      return queue.add( request );
    }

    protected Void runRequest( PendingRequest... pendingRequests )
    {
      // Only the first element is used; the listener comes from the field set at construction, not
      // from this request.
      PendingRequest request = pendingRequests[ 0 ];
      Request customURLRequest = buildRequest( request, config );
      GeneralUtils.log( tag, "Connection [" + customURLRequest.getUrl() + "]" );
      try
      {
        dispatch( customURLRequest );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
      return null;
    }
  }
}
