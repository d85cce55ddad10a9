package com.evleto.android.connectivity.http;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Multipart/form-data POST whose body is written into a memory buffer as fields are added.
 */
public class MultipartRequest extends Request
{
  private final Response.Listener<NetworkResponse> listener;
  private final Response.ErrorListener errorListener;
  private final Map<String, String> headers;
  private final String boundaryPrefix = "--";        // Header boundary offset
  private final String lineEnd = "\r\n";             // Line break
  /**
   * The boundary includes the creation time in milliseconds, so requests built in different
   * milliseconds get different boundaries.
   */
  private final String boundary = "apiclient-" + System.currentTimeMillis(); // Timestamp-based string separating the parts
  private final String contentTypeHeader = "multipart/form-data;boundary=" + boundary; // Type for the header
  private final String charset = "UTF-8";            // Request encoding
  private final String bodyContentType;               // Body request type
  private ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();  // Stores the request buffer
  private DataOutputStream bodyStream = new DataOutputStream( bodyBuffer );// Writes multipart requests
  private byte[] cachedBody;                           // Returned instead of the buffer when set

  /**
   * Creates a POST request with the given headers and listeners.
   * @param url target URL
   * @param headers request headers, or null for the default ones
   * @param listener receives the network response
   * @param errorListener receives errors
   */
  public MultipartRequest( final String url, final Map<String, String> headers,
                          Response.Listener<NetworkResponse> listener,
                          Response.ErrorListener errorListener )
  {
    super( Request.Method.POST, url, errorListener );
    this.listener = listener;
    this.errorListener = errorListener;
    this.headers = headers;
    this.bodyContentType = this.contentTypeHeader;
  }

  /**
   * Gets the headers
   * @return Headers
   * @throws AuthFailureError
   */
  @Override
  public Map<String, String> getHeaders() throws AuthFailureError {
    return headers == null ? super.getHeaders() : headers;
  }

  /**
   * Gets the body type
   * @return String
   */
  @Override
  public String getBodyContentType()
  {
    return this.bodyContentType;
  }

  /**
   * Gets the Body buffer
   * @return byte[]
   */
  @Override
  public byte[] getBody()
  {
    // cachedBody is never assigned, so every call reaches this branch and appends another closing
    // boundary to the buffer; call getBody only once.
    if ( cachedBody == null )
    {
      try
      {
        // Add the final line of the request to signify it's end
        bodyStream.writeBytes( boundaryPrefix + boundary + boundaryPrefix + lineEnd );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
      }
      return bodyBuffer.toByteArray();
    }

    return cachedBody;
  }

  @Override
  protected Response<NetworkResponse> parseNetworkResponse( NetworkResponse response )
  {
    try
    {
      return Response.success( response, HttpHeaderParser.parseCacheHeaders( response ) );
    }
    catch ( Exception e )
    {
      return Response.error( new ParseError( e ) );
    }
  }

  @Override
  protected void deliverResponse( Object response )
  {
    notifyListener( (NetworkResponse) response );
  }

  protected void notifyListener( NetworkResponse networkResponse )
  {
    listener.onResponse( networkResponse );
  }

  @Override
  public void deliverError( VolleyError error )
  {
    errorListener.onErrorResponse( error );
  }

  /**
   * File upload. Pass in the name of the field (yes, not the filename, but the actual field name).
   * The byte array is then used to add the body data for the request.
   *
   * @param fileBytes - byte array of the file
   * @param uploadName field name
   * @param fileName - The filename we use for the upload.
   * @param contentType content type of the file, omitted when empty
   */
  public void addFileField( byte[] fileBytes, String uploadName, String fileName, String contentType) {
    try
    {
      writeFilePart( bodyStream, fileBytes, uploadName, fileName, contentType );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Pretty much the same as the file function but simplistic adds a text field.
   *
   * @param key   POST field name.
   * @param value POST field value.
   */
  public void addTextField( String key, String value )
  {
    try
    {
      writeTextPart( bodyStream, key, value, "text/plain" );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes to the request
   * @param output stream the part is written to
   * @param key Puts the key in the request
   * @param value Puts the value in the request
   * @param contentType Sets the content type
   * @throws java.io.IOException
   */
  private void writeTextPart(final DataOutputStream output, String key, String value, String contentType) throws IOException {
    // The key and the value are written in the charset that the part names.
    output.writeBytes(boundaryPrefix + boundary + lineEnd);
    output.write(("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd).getBytes(charset));
    output.writeBytes("Content-Type: "+ contentType + "; charset=" + charset + lineEnd);
    output.writeBytes("Content-Disposition: 8bit" + lineEnd);
    output.writeBytes(lineEnd);
    output.write((value + lineEnd).getBytes(charset));
  }

  /**
   * Writes the fileBytes to upload as part of a request
   *
   * @param output stream the part is written to
   * @param fileBytes request buffer to upload
   * @param keyName Puts the key name in the request
   * @param fileName Puts the filename in the request
   * @param contentType Sets the content type
   * @throws java.io.IOException
   */
  private void writeFilePart(final DataOutputStream output, byte[] fileBytes, String keyName, String fileName, String contentType) throws IOException {
    output.writeBytes(boundaryPrefix + boundary + lineEnd);
    output.writeBytes("Content-Disposition: form-data; name=\"" + keyName + "\"; filename=\"" + fileName + "\"" + lineEnd);
    if ( !TextUtils.isEmpty( contentType )) {
      output.writeBytes("Content-Type: " + contentType + lineEnd);
    }
    output.writeBytes("Content-Disposition: binary" + lineEnd);
    output.writeBytes(lineEnd);

    ByteArrayInputStream fileInputStream = new ByteArrayInputStream(fileBytes);
    int maxBufferSize = 1*1024*1024;
    // Copies in chunks of at most 1 MiB; an empty array gives a zero-length read and writes no
    // data.
    int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);

    byte[] buffer = new byte[bufferSize];
    int bytesRead = fileInputStream.read( buffer, 0, bufferSize );
    while ( bytesRead > 0 ) {
      // Writes bufferSize bytes, which equals bytesRead here because a ByteArrayInputStream fills
      // the request from its available bytes.
      output.write(buffer, 0, bufferSize);
      bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
      bytesRead = fileInputStream.read( buffer, 0, bufferSize );
    }
    // Closes the part with CRLF so the next boundary starts on its own line.
    output.writeBytes(lineEnd);
  }
}
