/*
 * Holds database column names as string arrays, one array per table, nested in static classes so
 * each table's columns are reached by a path such as Tables.PlaceTables.Place.columns. Nothing
 * here holds state or needs to be instantiated. Each array is a public static final constant that
 * callers read directly.
 */
package com.evleto.android.core.storage.sqlite;

/**
 * Provides all database columns mapping definitions
 *
 */
public class ColumnSchemas {

	/**
	 * Groups the table schemas. Its one member, PlaceTables, holds every table here except the
	 * control message table.
	 */
	public static class Tables {
		public static class PlaceTables {
			public static class Place {
				/**
				 * Place columns cover branding colours and image paths, pricing, tax and delay
				 * values, loyalty point settings, and two flag columns, flags and flags1.
				 */
				public static final String[] columns = { "placeId", "name", "openTableUrl", "currency", "color0", "color1", "placeBgPath", "placeLogoPath",
						"plate0Spec", "plate1Spec", "publishedVersion", "squareLogo", "website", "minPrice", "extraTax", "averageDelay",
						"lc0", "lc1", "hasLogin", "pointsForUnit", "pointsFromUnit", "delTimes", "pickupLeadTime", "timezone", "gaTracker",
						"twitterTags", "fees", "flags", "flags1", "discounts", "featuredImages", "cuisines", "mapPin", "menuLanguage, paymentServiceType" };

			}
			public static class MenuSection {
				public static final String[] columns = { "placeId", "menuId", "position", "sectionId", "name", "resourceBundle", "resourceId",
						"topicId", "topicVersion", "hiddenLabel", "featuredImages" };

			}
			public static class TableSession {
				/**
				 * _id appears as a column in this array and in Address2, SelectionState, Contact,
				 * AreaIndex and ControlMessage; RawData uses id instead.
				 */
				public static final String[] columns = { "_id", "placeId", "lastUsedAt", "tableId", "tableTimestamp",
						"dismissed", "checkoutVersion", "locationId", "orderType", "isGroupOrder",
						"checkoutTimestamp", "tablePointer", "latitude", "longitude", "flags", "organizerId" };

			}
			public static class VirtualTable {
				public static final String[] columns = { "virtualTableId", "tableTopic", "tableTopicVersion" };

			}
			public static class GroupDiner {
				/**
				 * GroupDiner and GroupOrderItem share the groupId and dinerId columns, so rows of
				 * the two can be matched on that pair.
				 */
				public static final String[] columns = { "groupId", "dinerId", "firstName", "lastName", "avatarId", "isCurrentUser", "confirmed", "instructions",
					"tranzaction", "coupons"};

			}
			public static class GroupOrderItem {
				public static final String[] columns = { "groupId", "dinerId", "selectionId", "menuEntryId", "options", "checkedOut", "instructions", "quantity" };

			}
			public static class Address2 {
				public static final String[] columns = { "_id", "country", "state", "city", "address",
						"zipCode", "restaurantId", "originalLatitude", "originalLongitude", "latitude", "longitude", "addressServerId", "apartment",
						"floor", "businessAddress", "otherInfo", "streetNumber", "flags" };

			}
			public static class SelectionState {
				public static final String[] columns = { "_id", "lastSelectionId", "userTopicVersion", "flagsStates", "historyTopicVersion" };

			}
			public static class Venue {
				/**
				 * Venue repeats delTimes and pickupLeadTime, which Place also has, and flags and
				 * flags1, but at location level, keyed by locationId.
				 */
				public static final String[] columns = { "locationId", "placeId", "address", "city",
						"state", "country", "zip", "name", "latitude", "longitude", "delTimes", "openedTimes",
						"flags", "flags1", "minDelOrder", "code", "scheduleExceptions", "resourceVersions", "disabledAnalytics", "pickupLeadTime" };

			}

			public static class Contact {
				public static final String[] columns = { "_id", "placeId", "locationId", "name", "phoneNo" };

			}
			public static class DeliveryArea
			{
				public static final String[] columns = {"placeId", "locationId", "areaId", "name", "description", "fees", "averageDelay", "delTimes",
						"geoArea", "flags", "minDeliveryOrderValue"};

			}
			public static class AreaIndex
			{
				/**
				 * AreaIndex holds the placeId, locationId and areaId columns of DeliveryArea, plus
				 * its own _id.
				 */
				public static final String[] columns = {"placeId", "locationId", "areaId", "_id"};

			}
			public static class MenuOption {
				public static final String[] columns = { "code", "menuId", "locationId", "name", "optionTopicId" };

			}

			public static class RawData {
				/**
				 * RawData has just two columns: an id and a data payload.
				 */
				public static final String[] columns = { "id", "data" };

			}
			public static class PlaceLocation {
				public static final String[] columns = { "placeId", "locationId", "position"};

			}
			
			public static class TranslationSettings {
				public static final String[] columns = { "userId", "translateFrom", "translateTo", "isOn"};

			}

		}
	}

	/**
	 * ControlRequests sits beside Tables rather than inside it, so its one table is reached
	 * through ControlRequests.ControlMessages.ControlMessage.columns.
	 */
	public static class ControlRequests {
		public static class ControlMessages {
			public static class ControlMessage {
				public static final String[] columns = { "_id", "control", "message", "parameters", "file",
						"fileContentType" };

			}

		}
	}
}
