/*
 * Keeps the last ten errors reported to it in a fixed array that is allocated on first use and
 * overwritten in circular order.
 */
package com.evleto.android.connectivity.request;

import com.evleto.android.connectivity.ApiException;
import com.evleto.android.connectivity.ErrorListener;

public class ErrorRingBuffer implements ErrorListener
{
  private int capacity = 10;
  private ApiException[] buffer;
  private int writeIndex;

  @Override
  public void onError( ApiException ex )
  {
    ensureAllocated();
    if ( ex != null )
    {
      buffer[ nextIndex() ] = ex;
    }
  }

  private int nextIndex()
  {
    // Returns the current slot, then wraps: after slot 9 the next write goes to slot 0, replacing
    // the oldest error.
    int retVal = writeIndex++;
    if ( writeIndex == capacity )
    {
      writeIndex = 0;
    }
    return retVal;
  }

  private void ensureAllocated() {
    if (buffer == null) {
      buffer = new ApiException[capacity];
      writeIndex = 0;
    }
  }
}
