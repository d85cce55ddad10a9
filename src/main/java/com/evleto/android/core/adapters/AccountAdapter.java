/*
 * Reads one account JSON object into a CartItem, storing identity, name, email and token fields
 * only when the object has already reported loggedIn true. readModel passes the reader to
 * parseAccount, which walks the keys in order and keeps a local loggedIn flag that gates the keys
 * after it. parseAddress reads each element of the "addresses" array. Point totals are also read
 * for a logged-out account when the instance was built with includePoints set.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.CartItem;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseResponseParser {

	/**
	 * When true, currentPoints and spentPoints are stored even if loggedIn is false or absent; the
	 * no-argument constructor leaves it false.
	 */
	private boolean includePoints;
	
	public AccountAdapter() {
		
	}
	
	public AccountAdapter(boolean details) {
		includePoints = details;
	}
	
	@Override
	protected Object readModel(JsonReader reader) throws IOException {
		return parseAccount(reader);
	}

	private CartItem parseAccount(JsonReader reader) throws IOException {
		CartItem account = new CartItem();
		reader.beginObject();
		// Starts false and is set only by the "loggedIn" key, so the gated keys below depend on
		// JSON order: in {"id":"7","loggedIn":true} the id is skipped because loggedIn was still
		// false when it was reached.
		boolean loggedIn = false;
		while (reader.hasNext()) {
			String key = reader.nextName();
			if ("loggedIn".equals(key)) {
				loggedIn = reader.nextBoolean();
				account.setFlagged(loggedIn);
			} else if ("ServerUsername".equals(key)) {
				if (loggedIn)
					account.setName(reader.nextString());
				else
					reader.skipValue();
			} else if ("ServerAccessToken".equals(key)) {
				if (loggedIn)
					account.setDescription(reader.nextString());
				else
					reader.skipValue();
			} else if ("HistoryTopic".equals(key)) {
				if (loggedIn)
					account.setReference(reader.nextString());
				else
					reader.skipValue();
			} else if ("id".equals(key)) {
				if (loggedIn)
					account.setCode(reader.nextString());
				else
					reader.skipValue();
			} else if ("firstName".equals(key) && reader.peek() != JsonToken.NULL) {
				if (loggedIn)
					account.setSection(reader.nextString());
				else
					reader.skipValue();
			} else if ("lastName".equals(key) && reader.peek() != JsonToken.NULL) {
				if (loggedIn)
					account.setGroup(reader.nextString());
				else
					reader.skipValue();
			} else if ("email".equals(key)) {
				if (loggedIn)
					account.setOwnerId(reader.nextString());
				else
					reader.skipValue();
			} else if ("currentPoints".equals(key)) {
				if (loggedIn || includePoints)
					account.setReserved(reader.nextInt());
				else
					reader.skipValue();
			} else if ("spentPoints".equals(key)) {
				if (loggedIn || includePoints)
					account.setCount(reader.nextInt());
				else
					reader.skipValue();
			} else if ("addresses".equals(key)) {
				// The array is always consumed so the reader reaches the next key, but the parsed
				// list is attached only when loggedIn was already true.
				reader.beginArray();
				List<Address3> addresses = new ArrayList<Address3>();
				while (reader.hasNext()) {
					Address3 addr = parseAddress(reader);
					if (addr != null) {
						addresses.add(addr);
					}
				}
				reader.endArray();
				if (loggedIn)
					account.setEntries(addresses);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return account;
	}
	
	/**
	 * Returns null only when beginObject throws an IOException; an IOException later in the object
	 * is logged and the partly filled Address3 is still returned.
	 */
	private Address3 parseAddress(JsonReader reader) {
		Address3 ret = null;
		try {
			reader.beginObject();
			ret = new Address3();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if ("street".equals(key)) {
					ret.setStreet(reader.nextString());
				} else if ("streetNo".equals(key)) {
					ret.setCity(reader.nextString());
				} else if ("city".equals(key)) {
					ret.setState(reader.nextString());
				} else if ("country".equals(key)) {
					ret.setUnit(reader.nextString());
				} else if ("state".equals(key)) { 
					ret.setZip(reader.nextString());
				} else if ("zip".equals(key)) {
					ret.setCountry(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			CoreUtils.logDebug("AccountJsonHandler", "Error parsing Account address " + e.getMessage());
		}
		return ret;
	}
	
}
