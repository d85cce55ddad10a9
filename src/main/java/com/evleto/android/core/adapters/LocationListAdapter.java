/*
 * Parses a JSON array of location objects into Product instances, reading each object field by
 * field by short keys. Nested addresses, phones and tags go to private helpers, while delivery
 * zones, time slots and the "res" map go to other adapters. The restaurant id given to the
 * constructor is stamped on each parsed location through setName2. Each reader catches and prints
 * IOExceptions instead of throwing them, so a failure yields a null or partly filled result and
 * leaves the reader wherever it stopped.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.OpeningHours;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocationListAdapter extends BaseJsonParser {

	/**
	 * Set once by the constructor and copied onto every non-null location that readLocation
	 * returns.
	 */
	private String restaurantId;
	
	@Override
	protected Object readValue(JsonReader reader) {
		return readLocations(reader);
	}

	public LocationListAdapter(String id) {
		restaurantId = id;
	}

	/**
	 * Entry point shared by readValue and by RestaurantAdapter for its "locations" member.
	 */
	protected List<Product> readLocations(JsonReader reader) {
		return readLocationArray(reader);
	}

	/**
	 * Returns null only when beginArray throws; a later failure returns the locations read so far.
	 * Null entries from readLocation are dropped.
	 */
	private List<Product> readLocationArray(JsonReader reader) {
		List<Product> locations = null;

		try {
			reader.beginArray();

			locations = new ArrayList<Product>();
			while (reader.hasNext()) {				
				Product location = readLocation(reader);
				if (location != null)
					locations.add(location);
			}
			reader.endArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return locations;
	}

	private Product readLocation(JsonReader reader) {
		String name;
		Product location = null;
		try {
			reader.beginObject();
			location = new Product();

			while (reader.hasNext()) {
				name = reader.nextName();
				// JSON nulls are skipped before dispatch, because nextString, nextInt and the
				// others throw on a null token; the field keeps its default.
				if(reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
					continue;
				}
				// "op" and "delTimes" both hold weekly hour strings parsed by
				// OpeningHours.parseWeekly, stored through setBasePrice and setPrice respectively.
				if ("n".equals(name))
					location.setName(reader.nextString());
				else if ("sn".equals(name))
					location.setShortName(reader.nextString());
				else if ("id".equals(name))
					location.setId(reader.nextString());				
				else if ("op".equals(name))
					location.setBasePrice(OpeningHours.parseWeekly(reader.nextString()));
				else if ("a".equals(name)) {
					Address3 address = readAddress(reader);
					if (address != null)
						location.setAddress(address);
				} else if ("delTimes".equals(name))
					location.setPrice(OpeningHours.parseWeekly(reader.nextString()));
				else if ("phones".equals(name)) {
					List<KeyValue> phones = readPhones(reader);
					if (phones != null)
						location.setGroups(phones);
				} else if ("tags".equals(name)) {
					Set<Tag> tags = readTags(reader);
					if (tags != null)
						location.setTags(tags);
				} else if ("del".equals(name)) {
					// The delivery zones are stored only when ItemListAdapter returns a non-null
					// list, so an unreadable array leaves the location's portions unchanged.
					List<DeliveryZone> areas = new ItemListAdapter().readList(reader);
					if (areas != null)
						location.setPortions(areas);
				} else if ("f".equals(name))
					location.setFlags(reader.nextInt());
				else if ("f1".equals(name))
					location.setFlags1(reader.nextInt());				
				else if ("disabledAnalytics".equals(name))
					location.setDisabledAnalytics(reader.nextBoolean());
				else if ("pickupLeadTime".equals(name))
					location.setPickupLeadTime(reader.nextInt());
				else if ("minDelOrder".equals(name))
					location.setWeight(reader.nextDouble());
				else if ("code".equals(name))
					location.setCode(reader.nextString());
				else if ("schEx".equals(name))
					location.setSteps(new TimeSlotListAdapter().parseTimeSlots(reader));
				else if ("res".equals(name))
					location.setDescriptions(new IntStringMapAdapter().readMap(reader));				
				else {
					// Unknown keys have to be consumed with skipValue, or the next nextName call
					// would land on a value instead of a name.
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If beginObject failed, location is still null here and null is returned.
		if (location != null)
			location.setName2(restaurantId);
		return location;
	}

	/**
	 * Returns null only if beginObject throws; otherwise it returns an Address3 holding whatever
	 * keys were read before the end or a failure. Unrecognised keys are skipped.
	 */
	private Address3 readAddress(JsonReader reader) {
		String name;
		Address3 address = null;
		try {
			reader.beginObject();

			address = new Address3();
			// addresses read from the server get a temporary negative id
			address.setFlags((int) CoreUtils.nextNegativeId());
			while (reader.hasNext()) {
				name = reader.nextName();
				if(reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
					continue;
				}
				if ("sr".equals(name))
					address.setStreet(reader.nextString());
				else if ("sNr".equals(name))
					address.setCity(reader.nextString());
				else if ("ct".equals(name))
					address.setState(reader.nextString());
				else if ("st".equals(name))
					address.setZip(reader.nextString());
				else if ("cty".equals(name))
					address.setUnit(reader.nextString());
				else if ("zip".equals(name))
					address.setCountry(reader.nextString());
				else if ("lat".equals(name))
					address.setAccuracy(reader.nextDouble());
				else if ("long".equals(name))
					address.setAltitude(reader.nextDouble());
				else
					reader.skipValue();

			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * The LinkedHashSet keeps first-seen order and drops any tag equal to one already added under
	 * Tag's equals and hashCode. Returns null if the array cannot be opened.
	 */
	private Set<Tag> readTags(JsonReader reader) {
		Set<Tag> tags = null;
		try {
			reader.beginArray();
			tags = new LinkedHashSet<Tag>();
			while (reader.hasNext()) {
				tags.add(new Tag(reader.nextString()));
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Returns null if the array cannot be opened, otherwise the phones read so far, with null
	 * entries dropped.
	 */
	private List<KeyValue> readPhones(JsonReader reader) {
		List<KeyValue> phones = null;
		try {
			reader.beginArray();
			phones = new ArrayList<KeyValue>();
			while (reader.hasNext()) {
				KeyValue phone = readPhone(reader);
				if (phone != null)
					phones.add(phone);
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return phones;
	}

	/**
	 * "name" becomes the key and "no" the value. An object with neither key still yields a
	 * KeyValue with both unset.
	 */
	private KeyValue readPhone(JsonReader reader) {
		String name;
		KeyValue phone = null;
		try {
			reader.beginObject();
			phone = new KeyValue();
			while (reader.hasNext()) {
				name = reader.nextName();
				if(reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
					continue;
				}
				if ("name".equals(name))
					phone.setKey(reader.nextString());
				else if ("no".equals(name))
					phone.setValue(reader.nextString());
				else
					reader.skipValue();
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return phone;
	}

}
