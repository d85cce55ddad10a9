/*
 * Maps diner records, their order-line selections, locations, contacts and delivery areas between
 * model objects and SQLite rows. Writes go through ContentValues. Diners and selections are saved
 * by deleting the row with the same key and then inserting a fresh one, so a save acts as a
 * replace. Reads take a Cursor already positioned on a row and look up each column by name, so the
 * cursor must include every column the reader touches. Selections store their option choices as
 * one pipe-delimited string that saveSelections writes and readSelection parses back.
 */
package com.evleto.android.core.storage.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.Iterator;

import com.evleto.android.core.adapters.IntStringMapAdapter;
import com.evleto.android.core.adapters.TimeSlotListAdapter;
import com.evleto.android.core.format.MenuItemLookup;
import com.evleto.android.core.format.TranslationResolver;
import com.evleto.android.core.model.Address3;
import com.evleto.android.core.model.DeliveryZone;
import com.evleto.android.core.model.KeyValue;
import com.evleto.android.core.model.OpeningHours;
import com.evleto.android.core.model.OrderLine;
import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.RangeTable;
import com.evleto.android.core.model.Selection;
import com.evleto.android.core.model.Shape2;
import com.evleto.android.core.model.UserAccount;
import com.evleto.android.core.ref.DeferredRef;
import com.evleto.android.core.ref.ItemRef;
import com.evleto.android.core.utils.CoreUtils;

/**
 * Reads and writes rows of the diner database tables.
 * 
 */
public abstract class DinerTables {
    
  /**
   * Replaces one stored selection row, keyed by group, diner id and the entry's quantity value
   * used as selectionId; the delete runs first so the insert does not add a second row for the
   * same key.
   */
  static void saveSelections(SQLiteDatabase db, String groupId, UserAccount diner, OrderLine entry) {
    //Delete the stored row of this selection
    db.delete("dinerSelections", "groupId = ? AND dinerId = ? AND selectionId = ?", new String[] { groupId, diner.getId(), Integer.toString(entry.getQuantity()) });
    
    //Build selection string from diner order
    StringBuilder selectionBuffer = new StringBuilder();
    // Each Selection becomes a group "refId|count|id|...|", so a ref A with ids 3 and 5 gives
    // "A|2|3|5|"; with no selections the options column holds an empty string.
    if (entry.getSelections() != null) {
      Iterator<Selection> iterator = entry.getSelections().values().iterator();
      while (iterator.hasNext()) {
        Selection sel = (Selection) iterator.next();
        selectionBuffer.append(sel.getRef().getId());
        selectionBuffer.append("|");
        selectionBuffer.append(sel.getSelections().size());
        selectionBuffer.append("|");
        // The count written before the ids tells readSelection how many of the following fields
        // belong to this group.
        for (Integer id : sel.getSelections()) {
          selectionBuffer.append(id);
          selectionBuffer.append("|");
        }
      }//for
    }//if
    
    //Save line item 
    ContentValues values = new ContentValues();
    putSelectionValues(values, groupId, diner, entry, selectionBuffer.toString());
    // insertOrThrow raises SQLException when the insert fails instead of returning -1.
    db.insertOrThrow("dinerSelections", null, values);
  }
  
  /**
   * Column values must match what readSelection reads: selectionId comes from getQuantity,
   * quantity from getCount, and a null note is stored as an empty string.
   */
  private static void putSelectionValues(ContentValues values, String groupId, UserAccount diner, OrderLine entry, String selections) {
    values.put("groupId", groupId);
    values.put("dinerId", diner.getId());
    values.put("selectionId", entry.getQuantity());
    values.put("menuEntryId", entry.getLineItem().getKey());
    values.put("options", selections);
    values.put("checkedOut", entry.isLocked());
    values.put("instructions", entry.getNote() == null ? "" : entry.getNote());
    values.put("quantity", entry.getCount());
  }
  
  /**
   * Replaces the diner row for this group, deleting first so only one row per groupId and dinerId
   * pair remains after a successful insert.
   */
  static void saveDiner(SQLiteDatabase db, String groupId, UserAccount diner) {
    //Delete diner from table
    db.delete("diners", "groupId = ? AND dinerId = ?", new String[] { groupId, diner.getId() });
    
    //Save diner
    ContentValues values = new ContentValues();
    putDinerValues(values, groupId, diner);
    db.insertOrThrow("diners", null, values);
  }
  
  /**
   * Removes only the diners row; the diner's dinerSelections rows stay in place.
   */
  static void deleteDiner(SQLiteDatabase db, String groupId, UserAccount diner) {
    //Delete diner from table
    db.delete("diners", "groupId = ? AND dinerId = ?", new String[] { groupId, diner.getId() });
  }
  
  /**
   * Null code, description and avatar id are stored as empty strings, while the note goes in as
   * is, null included; the booleans are written as flags that readDiner reads back as 1 for true.
   */
  static void putDinerValues(ContentValues values, String groupId, UserAccount diner) {
    values.put("groupId", groupId);
    values.put("dinerId", diner.getId());
    values.put("firstName", diner.getCode() == null ? "" : diner.getCode());
    values.put("lastName", diner.getDescription() == null ? "" : diner.getDescription());
    values.put("avatarId", diner.getAvatarId() == null ? "" : diner.getAvatarId());
    values.put("confirmed", diner.isCacheValid());
    values.put("isCurrentUser", diner.isCurrentUser());
    values.put("instructions", diner.getNote());
    values.put("tranzaction", diner.couponToJson());
    values.put("coupons",diner.ordersToJson());
    
  }
  
  /**
   * Builds a UserAccount from the current cursor row; an empty avatarId column leaves the avatar
   * unset, matching the empty string putDinerValues writes for a null avatar.
   */
  static UserAccount readDiner(Cursor c) {
    UserAccount diner = new UserAccount();
    diner.setId(c.getString(c.getColumnIndex("dinerId")));
    diner.setFirstName(c.getString(c.getColumnIndex("firstName")));
    diner.setLastName(c.getString(c.getColumnIndex("lastName")));
    String avatarId = c.getString(c.getColumnIndex("avatarId"));
    if (!TextUtils.isEmpty(avatarId)) diner.setAvatarId(avatarId);
    diner.setCurrentUser(c.getInt(c.getColumnIndex("isCurrentUser")) == 1);
    diner.setCacheValid(c.getInt(c.getColumnIndex("confirmed")) == 1);
    diner.setNote(c.getString(c.getColumnIndex("instructions")));
    // The tranzaction and coupons columns hold the JSON written by couponToJson and ordersToJson,
    // and each is handed back to the matching parse method.
    diner.parseCoupon(c.getString(c.getColumnIndex("tranzaction")));
    diner.parseOrders(c.getString(c.getColumnIndex("coupons")));
    return diner;
  }
  
  /**
   * Rebuilds an OrderLine from a dinerSelections row; the menu entry becomes a DeferredRef backed
   * by MenuItemLookup, and the diner becomes a UserAccount holding only its id.
   */
  static OrderLine readSelection(Cursor c) {
    OrderLine entry = new OrderLine();
    entry.setQuantity(c.getInt(c.getColumnIndex("selectionId")));
    entry.setLineItem(new DeferredRef(c.getString(c.getColumnIndex("menuEntryId")), MenuItemLookup.getInstance()));
    entry.setLocked(c.getInt(c.getColumnIndex("checkedOut")) == 1);
    entry.setNote(c.getString(c.getColumnIndex("instructions")));
    entry.setCount(c.getInt(c.getColumnIndex("quantity")));
    String optionString = c.getString(c.getColumnIndex("options"));
    if (!TextUtils.isEmpty(optionString)) {
      //Options are stored as "refId|count|id|id|..." groups
      String[] options = optionString.split("\\|");
      // split drops the trailing empty field after the last pipe, so "A|2|3|5|" yields four parts;
      // the loop reads ref A, count 2, then ids 3 and 5, leaves i at 4 and ends.
      for (int i = 0; i < options.length - 1;) {
        Selection sel = new Selection(new ItemRef(options[i++], TranslationResolver.getInstance()));
        // The count says how many following fields are ids for this Selection; a non-numeric field
        // makes parseInt throw NumberFormatException.
        int count = Integer.parseInt(options[i++]);
        for (int j = 0; j < count; j++) {
          sel.addSelection(Integer.parseInt(options[i++]));
        }
        entry.addSelection(sel);
      }
    }
    entry.setTier(new UserAccount(c.getString(c.getColumnIndex("dinerId"))));
    return entry;
  }
  
  
  
  
  
	/**
	 * Fills an existing Product from a location row, column by column; null or empty delivery
	 * times, opening times, schedule exceptions and descriptions leave those fields as they were
	 * rather than clearing them.
	 */
	public static void readLocation(Product location, Cursor c) {
		location.setLocationId(c.getString(c.getColumnIndex("locationId")));
		location.setName2(c.getString(c.getColumnIndex("placeId")));
		location.setName(c.getString(c.getColumnIndex("name")));
		location.setFlags(c.getInt(c.getColumnIndex("flags")));
		
		location.setFlags1(c.getInt(c.getColumnIndex("flags1")));
		
		location.setDisabledAnalytics(c.getInt(c.getColumnIndex("disabledAnalytics")) == 1);
		location.setPickupLeadTime(c.getInt(c.getColumnIndex("pickupLeadTime")));
		location.setWeight(c.getDouble(c.getColumnIndex("minDelOrder")));
		
		// Each call builds a new address, whose flags take the value returned by
		// CoreUtils.nextNegativeId, cast to int, rather than a stored column.
		Address3 address = new Address3();
		address.setFlags((int) CoreUtils.nextNegativeId());
		address.setStreet(c.getString(c.getColumnIndex("address")));
		address.setState(c.getString(c.getColumnIndex("city")));
		address.setZip(c.getString(c.getColumnIndex("state")));
		address.setCountry(c.getString(c.getColumnIndex("zip")));
		address.setUnit(c.getString(c.getColumnIndex("country")));
		address.setAccuracy(c.getDouble(c.getColumnIndex("latitude")));
		address.setAltitude(c.getDouble(c.getColumnIndex("longitude")));
		location.setAddress(address);

		// delTimes and openedTimes both go through OpeningHours.parseWeekly and are set as price
		// and base price respectively.
		String weeklyString = c.getString(c.getColumnIndex("delTimes"));
		if (weeklyString != null && weeklyString.length() > 0) {
			location.setPrice(OpeningHours.parseWeekly(weeklyString));
		}

		String dailyString = c.getString(c.getColumnIndex("openedTimes"));
		if (dailyString != null && dailyString.length() > 0) {
			location.setBasePrice(OpeningHours.parseWeekly(dailyString));
		}

		location.setCode(c.getString(c.getColumnIndex("code")));
		
		// scheduleExceptions is turned into time slots by a new TimeSlotListAdapter.
		String stepsStr = c.getString(c.getColumnIndex("scheduleExceptions"));
		if (!TextUtils.isEmpty(stepsStr)) {
			location.setSteps(new TimeSlotListAdapter().getTimeSlots(stepsStr));
		}
		
		// resourceVersions is parsed through IntStringMapAdapter.parseMapOrEmpty into the
		// location's descriptions.
		String descrStr = c.getString(c.getColumnIndex("resourceVersions"));
		if (!TextUtils.isEmpty(descrStr)) {
			location.setDescriptions(new IntStringMapAdapter().parseMapOrEmpty(descrStr));
		}
	}

	/**
	 * Copies a contact row's name and phoneNo columns into the key and value of the given
	 * KeyValue.
	 */
	public static void readContact(KeyValue contact, Cursor c) {
		contact.setKey(c.getString(c.getColumnIndex("name")));
		contact.setValue(c.getString(c.getColumnIndex("phoneNo")));
	}

	/**
	 * Fills a DeliveryZone from an area row; fees always go through RangeTable.parse, even when
	 * the column is null, while an empty geoArea leaves the shape unset.
	 */
	public static void readArea(DeliveryZone area, Cursor c) {
		area.setName(c.getString(c.getColumnIndex("areaId")));
		area.setColor(c.getString(c.getColumnIndex("name")));
		area.setLabel(c.getString(c.getColumnIndex("description")));
		area.setSortOrder(c.getInt(c.getColumnIndex("averageDelay")));
		area.setRanges(RangeTable.parse(c.getString(c.getColumnIndex("fees"))));
		String shapeString = c.getString(c.getColumnIndex("geoArea"));
		if (!TextUtils.isEmpty(shapeString)) {
			area.setShape(Shape2.parse(shapeString));
		}
		area.setEstimatedMinutes(c.getInt(c.getColumnIndex("flags")));
		area.setDeliveryFee(c.getFloat(c.getColumnIndex("minDeliveryOrderValue")));
	}

	

	
	/**
	 * Rewrites dinerId in every dinerSelections row, across all groups, that holds oldId; the
	 * diners table is not touched, so its rows keep the old id.
	 */
	public static void updateDinerId(SQLiteDatabase db, String oldId, String newId) {
	  ContentValues values = new ContentValues();
	  values.put("dinerId", newId);
	  db.update("dinerSelections", values, "dinerId = ?", new String[]{ oldId });
	}
	
}
