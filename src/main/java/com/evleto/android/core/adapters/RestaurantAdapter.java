/*
 * Parses one restaurant JSON object into a Restaurant, mapping each key to a setter and skipping
 * JSON nulls and unknown keys. "locations" is delegated to LocationListAdapter with the
 * restaurant's id, and "discounts" to BannerListAdapter. Color strings go through
 * ColorBitmapProvider.parseColor, and a non-empty "tz" goes through CoreUtils.resolveTimeZone.
 * readRestaurant is public so RestaurantListAdapter can call it once per array element;
 * IOExceptions propagate.
 */
package com.evleto.android.core.adapters;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.connectivity.request.BaseResponseParser;
import com.evleto.android.core.model.Branding;
import com.evleto.android.core.model.Currency;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Restaurant;
import com.evleto.android.core.cart.CartItemParser;
import com.evleto.android.core.utils.CoreUtils;
import com.evleto.android.core.utils.graphics.ColorBitmapProvider;

import java.io.IOException;
import java.util.List;

public class RestaurantAdapter extends BaseResponseParser {

	@Override
	protected Object readModel(JsonReader reader)
			throws IOException {
		return readRestaurant(reader);
	}

	public Restaurant readRestaurant(JsonReader reader)
			throws IOException {
		String name;
		Restaurant place = new Restaurant();
		// The Branding is created before the loop so that logo and color keys have an object to
		// write into, whatever order they arrive in.
		place.setBranding(new Branding());

		reader.beginObject();
		while (reader.hasNext()) {
			name = reader.nextName();			
			// Skipping nulls keeps the typed reads below from throwing on a null token.
			if(reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
				continue;
			}
			
			if (name.equals("rId")) {
				place.setId(reader.nextString());
			} else if (name.equals("name")) {
				place.setName(reader.nextString());
			} else if (name.equals("flags")) {
				place.setFlags(reader.nextInt());
			} else if (name.equals("flags1")) {
				place.setFlags1(reader.nextInt());
			} else if (name.equals("currency")) {
				place.setCurrency(new Currency(reader.nextString()));
			} else if (name.equals("cuisines")) {
				place.parseOptionIds(reader.nextString());
			} else if (name.equals("mapPin")) {
				place.parseLabel(reader.nextString());
			} else if (name.equals("menuLang")) {
				place.setTagline(reader.nextString());
			} else if (name.equals("tw")) {
				place.setMessage(reader.nextString());
			} else if (name.equals("hasLogin")) {
				place.setOpen(reader.nextBoolean());
			} else if (name.equals("pointsForUnit")) {
				// setCapacity is also written by "loyaltyPFU", and setCount by both
				// "pointsFromUnit" and "loyaltyPPU"; when both keys of a pair appear, the one
				// later in the object wins.
				place.setCapacity(reader.nextInt());
			} else if (name.equals("pointsFromUnit")) {
				place.setCount(reader.nextInt());
			} else if (name.equals("pickupLeadTime")) {
				place.setSelectedIndex(reader.nextInt());
			} else if (name.equals("loyaltyPPU")) {
				place.setCount(reader.nextInt());
			} else if (name.equals("loyaltyPFU")) {
				place.setCapacity(reader.nextInt());
			} else if (name.equals("squareLogo")) {
				place.getBranding().setLogoSquarePath(reader.nextString());
			} else if (name.equals("logoPath")) {
				place.getBranding().setLogoPath(reader.nextString());
			} else if (name.equals("c0")) {
				// "c0" and "c1" are parsed identically, with the escaped pipe "\\|" as the
				// separator argument; only the branding slot differs.
				int color = ColorBitmapProvider.parseColor(reader.nextString(), "\\|");
				place.getBranding().setFirstColor(color);
			} else if (name.equals("c1")) {
				int color = ColorBitmapProvider.parseColor(reader.nextString(),"\\|");
				place.getBranding().setSecondColor(color);
			} else if (name.equals("tz")) {
				String timeZoneId = reader.nextString();
				// An empty or missing zone id leaves the time zone unset rather than resolving an
				// empty string.
				if(!TextUtils.isEmpty(timeZoneId)){
					place.setTimeZone(CoreUtils.resolveTimeZone(timeZoneId));
				}
			} else if (name.equals("locations")) {
				// The id handed over is whatever getRestaurantId() returns at this point, so it
				// reflects "rId" only if that key came earlier in the object. A null result keeps
				// the existing products.
				List<Product> locations = new LocationListAdapter(place.getRestaurantId())
						.readLocations(reader);
				if (locations != null)
					place.setProducts(locations);
			} else if (name.equals("discounts")) {
				// The banner list is stored as returned, with no null check.
				place.setExtras(new BannerListAdapter().readBanners(reader));
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return place;
	}

}
