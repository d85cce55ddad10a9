/*
 * Hands the whole response body to OrderJsonParser.parseOrder and returns its result as the model.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.utils.OrderJsonParser;

public class OrderParser extends BaseResponseParser {

  @Override
  protected Object readModel(JsonReader reader) {
    return OrderJsonParser.parseOrder(reader);
  }

}
