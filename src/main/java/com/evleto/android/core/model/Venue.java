/*
 * Describes a venue for display and ordering: name, address parts in VenueInfo, phone, schedule,
 * image base name, the order types it accepts as strings, and an int service mask. The boolean
 * helpers test bits of that mask through ServiceFlags, and allowsOrderType maps each allowed
 * string through HomeOrderType before comparing it with the requested OrderType. The restart and
 * in-person checks also consult a Restaurant passed in by the caller.
 */
package com.evleto.android.core.model;

import com.evleto.android.core.ui.home.HomeOrderTypeView;
import com.evleto.android.core.ui.home.HomeOrderTypeView.HomeOrderType;
import com.evleto.android.core.utils.CoreUtils;

import java.io.Serializable;
import java.util.List;

public class Venue implements Serializable {
	private String imageBase;
	private String name;
	private Venue.VenueInfo info;
	private String phone;
	private String address;
	private StringPair schedule;
	/**
	 * Null means every order type is allowed; see allowsOrderType.
	 */
	private List<String> allowedOrderTypes;
	/**
	 * Read through ServiceFlags; the default 0 means no flag is set.
	 */
	private int serviceMask;


	public void setName(String name) {
		this.name = name;
	}

	public String getImageFileName() {
		// Joins the base, a dash, the density suffix from CoreUtils and ".png", as in
		// "logo-<suffix>.png"; a null base yields a name starting with "null".
		return imageBase + "-" + CoreUtils.getDensitySuffix() + ".png";
	}

	public void setImageBase(String imageBase) {
		this.imageBase = imageBase;
	}

	public String getAddress() {
		return this.address;
	}

	public String getPhone() {
		return phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getServiceMask() {
		return this.serviceMask;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Venue.VenueInfo getInfo() {
		return this.info;
	}

	public void setInfo(Venue.VenueInfo info) {
		this.info = info;
	}

	public boolean isServiceLimited() {
		// True when the NO_SERVICE (2) or LIMITED_SERVICE (1) bit is set: masks 1, 2, 3 and 17
		// count as limited, 16 alone does not.
		return ServiceFlags.NO_SERVICE.matches(getServiceMask()) || ServiceFlags.LIMITED_SERVICE.matches(getServiceMask());
	}

	public boolean hasPrinterWarnings() {
		return ServiceFlags.PRINTER_WARNINGS.matches(getServiceMask());
	}

	public StringPair getSchedule() {
		return schedule;
	}

	public void setSchedule(StringPair schedule) {
		this.schedule = schedule;
	}

	public List<String> getAllowedOrderTypes() {
		return allowedOrderTypes;
	}

	public void setAllowedOrderTypes(List<String> allowedOrderTypes) {
		this.allowedOrderTypes = allowedOrderTypes;
	}

	public boolean allowsOrderType(OrderType requestedOrderType) {
		boolean allowed = false;
		// A null list allows every type; otherwise a type is allowed only if some listed string
		// maps through fromString to its pair: DELIVERY to DELIVERY, PICKUP to PICKUP, AT_TABLE to
		// ORDER_TO_TABLE, IN_PERSON to EXPLORE, RESERVATION to RESERVATIONS. Any other requested
		// type, and an empty list, give false.
		if (allowedOrderTypes != null) {
			allowed = false;
			for (String orderType : allowedOrderTypes) {
				HomeOrderType type = HomeOrderTypeView.HomeOrderType.fromString(orderType);
				if (requestedOrderType.equals(OrderType.DELIVERY) && type.equals(HomeOrderType.DELIVERY)) {
					allowed = true;
					break;
				} else if (requestedOrderType.equals(OrderType.PICKUP) && type.equals(HomeOrderType.PICKUP)) {
					allowed = true;
					break;
				} else if (requestedOrderType.equals(OrderType.AT_TABLE) && type.equals(HomeOrderType.ORDER_TO_TABLE)) {
					allowed = true;
					break;
				} else if (requestedOrderType.equals(OrderType.IN_PERSON) && type.equals(HomeOrderType.EXPLORE)) {
					allowed = true;
					break;
				} else if (requestedOrderType.equals(OrderType.RESERVATION) && type.equals(HomeOrderType.RESERVATIONS)) {
					allowed = true;
					break;
				}
			}
		} else {
			allowed = true;
		}

		return allowed;
	}

	public static boolean isKnownOrderType(String orderType) {
		// A string is known when fromString maps it to anything other than NA.
		return HomeOrderTypeView.HomeOrderType.fromString(orderType) != HomeOrderType.NA;
	}

	public void setServiceMask(int serviceMask) {
		this.serviceMask = serviceMask;
	}

	/**
	 * A group order's bill can be split among the diners unless the service is limited here.
	 */
	public boolean isSplitAllowed() {
		return !isServiceLimited();
	}

	/**
	 * Orders here are paid in full online, so the payment of a group order is fixed.
	 */
	public boolean hasFixedPayment() {
		return ServiceFlags.FULL_ONLINE_PAYMENTS.matches(getServiceMask());
	}

	public boolean hasRestartRestriction() {
		// Checks LIMITED_SERVICE only, so a mask with just NO_SERVICE makes isServiceLimited true
		// but this false.
		return ServiceFlags.LIMITED_SERVICE.matches(getServiceMask());
	}

	/**
	 * A restricted order can be started again only while the restaurant is open.
	 */
	public boolean canRestart(Restaurant restaurant) {
		return restaurant != null && restaurant.isOpen();
	}

	/**
	 * In-person orders need the in-person order type here and the restaurant's in-person service.
	 */
	public boolean acceptsInPersonOrder(Restaurant restaurant) {
		// A null restaurant gives false before the order types are checked.
		return restaurant != null && allowsOrderType(OrderType.IN_PERSON)
				&& Venue2.VenueCapability.SERVICE_TYPE_IN_PERSON.has(restaurant.getCapabilities());
	}

	/**
	 * Address parts of a venue, filled through setters and serialized with the enclosing Venue.
	 */
	public static class VenueInfo implements Serializable {
		private String street;
		private String unit;
		private String city;
		private String state;
		private String zip;
		private String country;
		private String zipPrefix;

		public VenueInfo() {
		}

		public String getStreet() {
			return street;
		}

		public void setStreet(String street) {
			this.street = street;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getZip() {
			return zip;
		}

		public void setZipPrefix(String zipPrefix) {
			this.zipPrefix = zipPrefix;
		}

		public String getCountry() {
			return country;
		}

		public void setZip(String zip) {
			this.zip = zip;
		}

		public void setCountry(String country) {
			this.country = country;
		}
	}
}
