/*
 * Reads a location-list response into a list of Branch objects with Gson's streaming JsonReader.
 * readModel hands the reader to parseLocations, which walks the top-level object, descends into
 * the "locations" array and calls parseLocation once per element. parseLocation passes nested
 * values on to parseAddress, parsePhones, parseTags and several other adapters. The reader only
 * moves forward, so each branch of a key dispatch must consume exactly one value, and unknown or
 * null values are skipped. Branches without a location id are dropped.
 */
package com.evleto.android.core.adapters;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.data.Branch;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.utils.ArrayHelper;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocationListParser extends BaseResponseParser {

  @Override
  protected Object readModel(JsonReader reader) {
    return parseLocations(reader);
  }
  /**
   * Returns the branches collected so far. Any exception, such as malformed JSON or a value of the
   * wrong type, is printed and ends parsing early, so the list may be partial or empty but is
   * never null.
   */
  private List<Branch> parseLocations(JsonReader reader) {
    List<Branch> result = new ArrayList<Branch>();
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        // Consuming a null keeps the next nextName call aligned, and a "locations": null gives an
        // empty list.
        if (reader.peek().equals(JsonToken.NULL)) {
          reader.skipValue();
        }
        else {
          if ("locations".equals(name)) {
            reader.beginArray();
            while (reader.hasNext()) {
              Branch branch = parseLocation(reader);
              // An element whose location id is null or empty is read in full but not added.
              if (!TextUtils.isEmpty(branch.getLocationId())) {
                result.add(branch);
              }
            }
            reader.endArray();
          }
          else {
            reader.skipValue();
          }
        }
      }
      reader.endObject();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return result;
  }
  /**
   * Builds one Branch from an object by mapping each short key to a setter. Keys may come in any
   * order, and the colour pair is applied only after the closing brace.
   */
  private Branch parseLocation(JsonReader reader) throws IOException {

    Branch branch = new Branch();
    String name;
    // Holds the parsed "c0" and "c1" colours; a key that is absent leaves its slot at 0.
    int[] segments = new int[2];

    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      if (reader.peek().equals(JsonToken.NULL)) {
        reader.skipValue();
      }
      else {
        if ("n".equals(name)) {
          branch.setName(reader.nextString());
        }
        else if ("sln".equals(name)) {
          branch.setShortName(reader.nextString());
        }
        else if ("rid".equals(name)) {
          branch.setName2(reader.nextString());
        }
        else if ("lId".equals(name)) {
          branch.setLocationId(reader.nextString());
        }
        else if ("code".equals(name)) {
          branch.setCode(reader.nextString());
        }
        else if ("dist".equals(name)) {
          branch.setRating(reader.nextDouble());
        }
        else if ("flags".equals(name)) {
          branch.setFlags(reader.nextInt());
        }
        else if ("flags1".equals(name)) {
          branch.setFlags1(reader.nextInt());
        }
        else if ("disabledAnalytics".equals(name)) {
          branch.setDisabledAnalytics(reader.nextBoolean());
        }
        else if ("pickupTime".equals(name)) {
          branch.setPickupLeadTime(reader.nextInt());
        }
        else if ("a".equals(name)) {
          branch.setAddress(parseAddress(reader));
        }
        else if ("phones".equals(name)) {
          branch.setGroups(parsePhones(reader));
        }
        else if ("logoSPath".equals(name)) {
          branch.setName3(reader.nextString());
        }
        else if ("badge".equals(name)) {
          branch.setTag(reader.nextString());
        }
        else if ("oTime".equals(name)) {
          branch.setBasePriceFromString(reader.nextString());
        }
        else if ("dTime".equals(name)) {
          branch.setPriceFromString(reader.nextString());
        }
        else if ("del".equals(name)) {
          // ItemListAdapter consumes the whole array; a null result leaves the branch's portions
          // as they were.
          List<DeliveryZone> zones = new ItemListAdapter().readList(reader);
          if (zones != null) {
            branch.setPortions(zones);
          }
        }
        else if ("pickupTime".equals(name)) {
          branch.setPickupLeadTime(reader.nextInt());
        }
        else if ("currency".equals(name)) {
          branch.setPlace(new Currency(reader.nextString()));
        }
        else if ("minDelOrder".equals(name)) {
          branch.setWeight(reader.nextDouble());
        }
        else if ("c0".equals(name)) {
          // The "\\|" argument is the regular-expression form of a literal '|' character.
          segments[0] = ColorBitmapProvider.parseColor(reader.nextString(), "\\|");
        }
        else if ("c1".equals(name)) {
          segments[1] = ColorBitmapProvider.parseColor(reader.nextString(), "\\|");
        }
        else if ("tags".equals(name)) {
          Set<Tag> tags = parseTags(reader);
          if (tags != null) {
            branch.setTags(tags);
          }
        }
        else if ("schEx".equals(name)) {
          // These nested values are read entirely by their adapters, which must leave the reader
          // just past the value for the loop to stay aligned.
          branch.setSteps(new TimeSlotListAdapter().parseTimeSlots(reader));
        }
        else if ("res".equals(name)) {
          branch.setDescriptions(new IntStringMapAdapter().readMap(reader));
        }
        else if ("cuisines".equals(name)) {
          branch.parseOptionIds(reader.nextString());
        }
        else if ("mapPin".equals(name)) {
          branch.parseStyle(reader.nextString());
        }
        else if ("menuLang".equals(name)) {
          branch.setSubtitle(reader.nextString());
        }
        else if ("reviewAvg".equals(name)) {
          branch.setVolume(reader.nextDouble());
        }
        else if ("reviewCount".equals(name)) {
          branch.setLevel(reader.nextInt());
        }
        else {
          reader.skipValue();
        }
      }
    }
    // Because the closing brace is read before normalizing, both colours are known whatever order
    // their keys came in.
    reader.endObject();

    // Both "c0" and "c1" values are normalized together before the first one is applied
    ArrayHelper.normalize(segments);
    branch.setDistance(segments[0]);

    return branch;

  }
  /**
   * Reads the nested "a" object into an Address3. Unknown keys are skipped and null values leave
   * the matching field unset. Gson's nextDouble also accepts numbers written as strings for "lat"
   * and "long".
   */
  private Address3 parseAddress(JsonReader reader) throws IOException {

    Address3 address = new Address3();

    String name;
    reader.beginObject();
    while (reader.hasNext()) {
      name = reader.nextName();
      if (reader.peek().equals(JsonToken.NULL)) {
        reader.skipValue();
      }
      else {
        if ("sr".equals(name)) {
          address.setStreet(reader.nextString());
        }
        else if ("sNr".equals(name)) {
          address.setCity(reader.nextString());
        }
        else if ("st".equals(name)) {
          address.setZip(reader.nextString());
        }
        else if ("ct".equals(name)) {
          address.setState(reader.nextString());
        }
        else if ("cty".equals(name)) {
          address.setUnit(reader.nextString());
        }
        else if ("zip".equals(name)) {
          address.setCountry(reader.nextString());
        }
        else if ("lat".equals(name)) {
          address.setAccuracy(reader.nextDouble());
        }
        else if ("long".equals(name)) {
          address.setAltitude(reader.nextDouble());
        }
        else {
          reader.skipValue();
        }
      }
    }
    reader.endObject();
    return address;
  }

  /**
   * Keeps tags in first-seen order and drops a repeat that Tag's equals and hashCode treat as
   * equal, so ["a","b","a"] gives two tags. An empty array gives an empty set, never null.
   */
  private Set<Tag> parseTags(JsonReader reader) throws IOException {
    Set<Tag> tags = new LinkedHashSet<Tag>();
    reader.beginArray();
    while (reader.hasNext()) {
      tags.add(new Tag(reader.nextString()));
    }
    reader.endArray();
    return tags;
  }

  /**
   * Reads an array of {name, no} objects into KeyValue pairs, with name as key and no as value.
   * Null tokens are not skipped here, so a null "name" or "no" makes nextString throw, and
   * parseLocations then stops the whole list.
   */
  private List<KeyValue> parsePhones(JsonReader reader) throws IOException {
    List<KeyValue> result = new ArrayList<KeyValue>();
    String name;
    reader.beginArray();
    while (reader.hasNext()) {
      KeyValue phone;
      reader.beginObject();
      phone = new KeyValue();
      while (reader.hasNext()) {
        name = reader.nextName();
        if ("name".equals(name)) {
          phone.setKey(reader.nextString());
        }
        else if ("no".equals(name)) {
          phone.setValue(reader.nextString());
        }
        else {
          reader.skipValue();
        }
      }
      // A pair is added even when both keys were missing, leaving its key and value unset.
      result.add(phone);
      reader.endObject();
    }
    reader.endArray();
    return result;
  }

}
