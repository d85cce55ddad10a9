/*
 * Converts a tag configuration between JSON and MenuSection in both directions. Reading maps
 * "lang" to the name and "version" to the selected index. It maps the "complimentTags" and
 * "improveTags" arrays of {id, name, flags} objects to items and optional items, and toJson writes
 * the same four keys back. parseString is routed through parseTagConfig, which casts the base
 * parser's result to MenuSection. Read errors are caught and printed rather than thrown.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.evleto.android.core.data.MenuSection;
import com.evleto.android.core.model.Tag;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class TagConfigAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader reader) {
		return readTagConfig(reader);
	}

	@Override
	public Object parseString(String input) {
		return parseTagConfig(input);
	}

	/**
	 * super.parseString must be called explicitly here; calling parseString would re-enter the
	 * override and recurse back into this method.
	 */
	public MenuSection parseTagConfig(String input) {
		return (MenuSection) super.parseString(input);
	}

	/**
	 * Always returns a non-null MenuSection, partly filled if reading stops on an IOException.
	 */
	protected MenuSection readTagConfig(JsonReader reader) {
		String name;
		MenuSection config = new MenuSection();

		try {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if(reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
					continue;
				}
				if ("lang".equals(name))
					config.setName(reader.nextString());
				else if ("version".equals(name))
					config.setSelectedIndex(reader.nextInt());
				else if ("complimentTags".equals(name))
					config.setItems(readTags(reader));
				else if ("improveTags".equals(name))
					config.setOptionalItems(readTags(reader));
				else
					reader.skipValue();
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return config;
	}

	/**
	 * Returns an empty list if the array cannot be opened, or the tags read so far on a later
	 * IOException. Unlike readTagConfig, JSON nulls are not skipped here, and a tag missing any of
	 * the three keys is still added with that field unset.
	 */
	public static List<Tag> readTags(JsonReader reader) {
		String name;
		List<Tag> tags = new ArrayList<Tag>();
		Tag tag;

		try {
			reader.beginArray();
			while (reader.hasNext()) {
				tag = new Tag();
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if ("id".equals(name))
						tag.setKey(reader.nextString());
					else if ("name".equals(name))
						tag.setDescription(reader.nextString());
					else if ("flags".equals(name))
						tag.setRank(reader.nextInt());
					else
						reader.skipValue();
				}
				reader.endObject();
				tags.add(tag);
			}
			reader.endArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tags;
	}

	/**
	 * Both arrays are always written, empty when the list is null. For example, name "en", index 3
	 * and no tags produce {"lang":"en","version":3,"complimentTags":[],"improveTags":[]}.
	 */
	public static String toJson(MenuSection config) {
		StringWriter writer = new StringWriter();
		JsonWriter json = new JsonWriter(writer);

		try {

			json.beginObject();
			json.name("lang").value(config.getName());
			json.name("version").value(config.getSelectedIndex());

			// JsonWriter.name and beginArray return the same writer, so tags and json are one
			// object and the calls stay in a single stream.
			JsonWriter tags = json.name("complimentTags").beginArray();
			if (config.getItems() != null)
				for (Tag item : config.getItems()) {
					tags.beginObject();
					tags.name("id").value(item.getKey());
					tags.name("name").value(item.getDescription());
					tags.name("flags").value(item.getRank());
					tags.endObject();
				}
			tags.endArray();

			tags = json.name("improveTags").beginArray();
			if (config.getOptionalItems() != null)
				for (Tag item : config.getOptionalItems()) {
					tags.beginObject();
					tags.name("id").value(item.getKey());
					tags.name("name").value(item.getDescription());
					tags.name("flags").value(item.getRank());
					tags.endObject();
				}
			tags.endArray();

			json.endObject();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns whatever text was written before any IOException, which may be incomplete JSON.
		return writer.toString();
	}
}
