/*
 * Maps a JSON user object onto a UserAccount, setting first and last name, id, avatar id, token
 * and note from string fields. JSON nulls and unknown keys are skipped. BaseJsonParser reaches
 * readUser through readValue.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.UserAccount;

import java.io.IOException;

public class UserAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader) throws IOException {
		return readUser(reader);
	}
	
	private UserAccount readUser(JsonReader reader) throws IOException{
		String name = null;
		reader.beginObject();
		UserAccount user = new UserAccount();
		
		while (reader.hasNext()) {
			name = reader.nextName();
			// Skipping nulls leaves that UserAccount field untouched instead of letting nextString
			// fail on a null token.
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
				continue;
			}
			if (name.equals("first_name")) {
				user.setFirstName(reader.nextString());
			}
			else if (name.equals("last_name")) {
				user.setLastName(reader.nextString());
			}
			else if (name.equals("id")) {
				user.setId(reader.nextString());
			}
			else if (name.equals("avatar_id")) {
				user.setAvatarId(reader.nextString());
			}
			else if (name.equals("oldId")) {
				user.setToken(reader.nextString());
			}
			else if (name.equals("instr")) {
				user.setNote(reader.nextString());
			}
			else {
				// Unknown property
				reader.skipValue();
			}
		}
		reader.endObject();
		return user;
	}
	
}
