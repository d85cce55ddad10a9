/*
 * Turns a JSON array of banner objects into a list of ItemImage, keeping only the string fields
 * miId, img and subId from each object and skipping every other key. The two overrides connect
 * this class to the BaseJsonParser flow: readValue hands the reader to readBanners, and
 * parseString routes through getBanners so callers get a list instead of null.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.image.ItemImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BannerListAdapter extends BaseJsonParser {

	@Override
	protected Object readValue(JsonReader in) throws IOException {
		return readBanners(in);
	}

	@Override
	public Object parseString(String in) {
		return getBanners(in);
	}
	
	/**
	 * Parses the banners, returning an empty list when nothing was parsed
	 */
	public List<ItemImage> getBanners(String value) {
		Object obj = super.parseString(value);
		if (obj == null)
			obj = new ArrayList<ItemImage>();
		return (List<ItemImage>)obj;
	}

	protected List<ItemImage> readBanners(JsonReader reader) throws IOException {
		String label = null;
		List<ItemImage> banners = new ArrayList<ItemImage>();

		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			
			ItemImage banner = new ItemImage();
			while (reader.hasNext()) {
				label = reader.nextName();
				// A JSON null is consumed and skipped, so the matching ItemImage setter is never
				// called and that field keeps its default.
				if (reader.peek() == JsonToken.NULL) {
					reader.skipValue();
					continue;
				}
				
				if (label.equals("miId") && reader.peek() != JsonToken.NULL) {
					banner.setMiId(reader.nextString());
				}
				else if (label.equals("img") && reader.peek() != JsonToken.NULL) {
					banner.setImage(reader.nextString());
				}
				else if (label.equals("subId") && reader.peek() != JsonToken.NULL) {
					banner.setSubId(reader.nextString());
				}
				else {
					reader.skipValue();
				}
			}
			// Each array element adds one ItemImage, even an empty object or one with no
			// recognised keys.
			banners.add(banner);
			reader.endObject();
		}
		reader.endArray();
		
		return banners;
	}

}
