/*
 * Builds a tree of MenuSection objects from menu JSON. parseSection reads a section's own fields
 * and passes its "content" array to parseSectionContent. That method recurses into parseSection
 * for nested "cat" sections and uses parseEntry or parseWine for items, tagging each with its
 * EntryType. Entries and wines share parseOptions and parseDescriptions, since ExtendedSettings is
 * passed where a MenuItem2 is expected. IOExceptions while reading content, entries or wines are
 * logged under tag, and the partly built objects are kept.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.format.CurrencyProvider;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.ExtendedSettings;
import com.evleto.android.core.model.MenuItem2;
import com.evleto.android.core.model.MenuSection;
import com.evleto.android.core.model.MenuSection.DisplayMode;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.utils.CoreUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuSectionAdapter extends BaseJsonParser {
	
	/**
	 * Log tag used by the three IOException handlers below.
	 */
	private String tag = MenuSectionAdapter.class.toString();
	
	@Override
	protected Object readValue(JsonReader reader) throws IOException {
		return parseSection(reader);
	}
	
	private MenuSection parseSection(JsonReader reader) throws IOException {
		MenuSection section = new MenuSection();
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			// JSON null values are skipped before key matching, so a null "type" leaves the
			// display mode unset until the default below.
			if (reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
			}
			else if (key.equals("id")) {
				section.setKey(reader.nextString());
			} else if (key.equals("name")) {
				section.setTitle(reader.nextString());
			} else if (key.equals("desc")) {
				section.setDescription(reader.nextString());
			} else if (key.equals("type")) {
				DisplayMode mode = DisplayMode.fromCode(reader.nextInt());
				section.setDisplayMode(mode);
			} else if (key.equals("hours")) {
				section.setScheduleFromString(reader.nextString());
			} else if (key.equals("hL")) {
				section.setHidden(reader.nextBoolean());
			} else if (key.equals("content")) {
				parseSectionContent(reader, section);
			} else if (key.equals("badge")) {
				section.setTag(reader.nextString());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// Falls back to AUTODETECT when no display mode was stored, for example when "type" is
		// missing or null.
		if (section.getDisplayMode() == null) {
			section.setDisplayMode(DisplayMode.AUTODETECT);
		}
		return section;
	}
		
	/**
	 * Expects an array of single-key wrapper objects such as
	 * [{"cat":{...}},{"entry":{...}},{"wine":{...}}]; only the first name in each wrapper is read
	 * before endObject.
	 */
	private void parseSectionContent(JsonReader reader, MenuSection section) {
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				String key = reader.nextName();
				if (reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
				}
				else if (key.equals("cat")) {					
					// The recursion lets sections nest to any depth, and each nested section gets
					// its own AUTODETECT default.
					section.addSubsection(parseSection(reader));
				} else if (key.equals("entry")) {
					// parseEntry returns a MenuItem2 even when reading failed, so this call
					// receives an object rather than null.
					MenuItem2 item = parseEntry(reader);
					item.setEntryType(MenuItem2.EntryType.ENTRY);
					section.addItem(item);
				} else if (key.equals("wine")) {
					ExtendedSettings wine = parseWine(reader);
					wine.setEntryType(MenuItem2.EntryType.WINE);
					section.addItem(wine);
				} else {
					reader.skipValue();
				}
				reader.endObject();
			}
			reader.endArray();
		} catch (IOException e) {
			CoreUtils.logDebug(tag, "Error loading section content:" + e.getMessage());
		}
	}
	
	/**
	 * Reads one item object. A key present with a null value is skipped. "packFee" is read as a
	 * double, while "price" is kept as a string.
	 */
	protected MenuItem2 parseEntry(JsonReader reader) {
		MenuItem2 entry = new MenuItem2(CurrencyProvider.getInstance());
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
				}
				else if (key.equals("id")) {
					entry.setId(reader.nextString());
				} else if (key.equals("baseId")) {
					entry.setBaseId(reader.nextString());
				} else if (key.equals("sku")) {
					entry.setSku(reader.nextString());
				} else if (key.equals("FbId")) {
					entry.setFbId(reader.nextString());
				} else if (key.equals("name")) {
					entry.setName(reader.nextString());
				} else if (key.equals("price")) {
					entry.setPrice(reader.nextString());
				} else if (key.equals("desc")) {
					entry.setDescription(reader.nextString());
				} else if (key.equals("imageSize")) {
					entry.setImageSize(reader.nextString());
				} else if (key.equals("image")) {
					entry.setImage(reader.nextString());
				} else if (key.equals("packFee")) {
					entry.setPackFee(reader.nextDouble(), false);
				} else if (key.equals("flags")) {
					entry.setFlags(reader.nextInt());
				} else if (key.equals("spInstr")) {
					entry.setSpInstr(reader.nextBoolean());
				} else if (key.equals("opts")) {
					parseOptions(entry, reader);
				} else if (key.equals("dscs")) {
					parseDescriptions(entry, reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			CoreUtils.logDebug(tag, "Error reading menu entry:" + e.getMessage());
		}
		return entry;
	}
	
	/**
	 * Each string in the "opts" array becomes an ItemRef bound to the TranslationResolver
	 * singleton and is added in array order.
	 */
	private void parseOptions(MenuItem2 entry, JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			String key = reader.nextString();
			ItemRef ref = new ItemRef(key, TranslationResolver.getInstance());
			entry.addOption(ref);
		}
		reader.endArray();
	}
	
	/**
	 * Collects the "dscs" strings and passes them to setDiscountCodes; an empty array still sets
	 * an empty list.
	 */
	private void parseDescriptions(MenuItem2 entry, JsonReader reader) throws IOException {
		reader.beginArray();
		List<String> values = new ArrayList<String>();
		while (reader.hasNext()) {
			String key = reader.nextString();
			values.add(key);
		}
		reader.endArray();
		entry.setDiscountCodes(values);
	}
	
	/**
	 * Reads a wine item like parseEntry, but also stores producer, region, variety, vintage and
	 * format, in that order, into the first through fifth slots of ExtendedSettings.
	 */
	protected ExtendedSettings parseWine(JsonReader reader) {
		ExtendedSettings wine = new ExtendedSettings(CurrencyProvider.getInstance());
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (reader.peek().equals(JsonToken.NULL)) {
					reader.skipValue();
				}
				else if (key.equals("id")) {
					wine.setId(reader.nextString());
				} else if (key.equals("name")) {
					wine.setName(reader.nextString());
				} else if (key.equals("baseId")) {
					wine.setBaseId(reader.nextString());
				} else if (key.equals("fbId")) {
					wine.setFbId(reader.nextString());
				} else if (key.equals("price")) {
					wine.setPrice(reader.nextString());
				} else if (key.equals("packFee")) {
					wine.setPackFee(reader.nextDouble(), false);
				} else if (key.equals("flags")) {
					wine.setFlags(reader.nextInt());
				} else if (key.equals("producer")) {
					wine.setFirst(reader.nextString());
				} else if (key.equals("region")) {
					wine.setSecond(reader.nextString());
				} else if (key.equals("variety")) {
					wine.setThird(reader.nextString());
				} else if (key.equals("vintage")) {
					wine.setFourth(reader.nextString());
				} else if (key.equals("format")) {
					wine.setFifth(reader.nextString());
				} else if (key.equals("desc")) {
					wine.setDescription(reader.nextString());
				} else if (key.equals("imageSize")) {
					wine.setImageSize(reader.nextString());
				} else if (key.equals("image")) {
					wine.setImage(reader.nextString());
				} else if (key.equals("spInstr")) {
					wine.setSpInstr(reader.nextBoolean());
				} else if (key.equals("opts")) {
					parseOptions(wine, reader);
				} else if (key.equals("dscs")) {
					parseDescriptions(wine, reader);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			CoreUtils.logDebug(tag, "Error reading wine entry:" + e.getMessage());
		}
		return wine;
	}
}
