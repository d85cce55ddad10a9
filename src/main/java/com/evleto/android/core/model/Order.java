/*
 * Models one order: its people as UserAccount entries, a primary payment, discounts, fee, address,
 * status and many descriptive fields, all kept as mutable state. calculateTotals is the main
 * computation. It takes a discount-adjusted subtotal from getDiscountTotal, sums order amounts
 * over the users, and sums amounts due and net amounts over the payments that getItemsTotal
 * gathers. addItem keeps lastItem pointing at the user marked as current. findItemById and
 * isLastItemSelected look users up through selectedItemId. The cart is a DisplayContext that
 * setCart and setFlag replace from text or JSON.
 */
package com.evleto.android.core.model;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.evleto.android.core.adapters.StringMapAdapter;
import com.evleto.android.core.cart.CartController;
import com.evleto.android.core.cart.LineItem;
import com.evleto.android.core.utils.CoreUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Order
{
	private long timestamp;
	private int itemCount;
	private Date createdAt;

	public enum OrderStatus
	{
		NA(-1),
		OPENED(0),
		CLOSED(1),
		CANCEL(2);

		private int value;

		OrderStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Any code that is not listed returns NA, whose own code is -1.
		 */
		public static OrderStatus fromValue(int value)
		{
			for (OrderStatus status : OrderStatus.values())
				if (status.getValue() == value)
					return status;

			return NA;
		}
	}

	// Bit masks tested against the flags field; hasDeliveryFeeSplit tests DELIVERY_FEE_SPLITTED.
	public enum OrderFlag
	{
		MISMATCH_DISCOUNTS(0x01),
		DELIVERY_FEE_SPLITTED(0x04);

		private int value;

		OrderFlag(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private int flags;
	// An inner, non-static class, so each instance belongs to an Order; calculateTotals creates
	// and fills one per call.
	public class Totals
	{
		public double orderTotal;
		public double amountDue;
		public double netAmount;
		public double subtotal;
	}

	// Starts as an empty DisplayContext so getCart returns a value before setCart or setFlag run.
	private DisplayContext cart = new DisplayContext();
	private OrderType type = OrderType.UNDEFINED;
	private String id;
	private String name;
	private String phone;
	private double subtotal;
	private int partySize;
	private String source;
	// Never reassigned in this class, so getItems returns this live list and changes made through
	// it change the order.
	private List<UserAccount> items = new ArrayList<>();
	private String selectedItemId;
	private String pickupNote;
	private int discountCount;
	private double discount;
	private double fee;
	private String comment;
	private OrderStatus orderStatus;
	private Payment primaryItem;
	private Reminder fulfillment;
	private String currency;
	private Address3 paymentMethod;
	private String tableNumber;
	private String gratuityId;
	private double tipRate;
	private int guestCount;
	private Date reservationDate;
	private List<Order3> reservations;
	private UserAccount lastItem;
	private Product status;
	private String reference;
	private String note;
	private String phoneNumber;
	private String userId;
	private List<LineItem> discounts;
	private String cardToken;
	private Transaction payment;
	private Feedback deliveryAddress;
	private boolean confirmed;
	private Profile schedule;

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public Restaurant getCustomer()
	{
		// Creates an empty Restaurant on the first call, so this never returns null. Later calls
		// return that same instance unless setCustomer(Restaurant) replaces it.
		if (customer == null)
			customer = new Restaurant();

		return customer;
	}

	public String getPhone()
	{
		return phone;
	}

	// This String overload stores a phone number, which getPhone reads back; the Restaurant
	// overload sets the customer.
	public void setCustomer(String phone)
	{
		this.phone = phone;
	}

	private Restaurant customer;

	public Date getCreatedAt()
	{
		return createdAt;
	}

	// Starts from subtotal, adds discount and fee only when each is positive, then subtracts the
	// restaurant's discount for discountCount and the sum of the discount lines. restaurant is
	// only used when discountCount > 0. Example: subtotal 20, discount 2, fee 3, no count and no
	// lines give 25.
	public double getDiscountTotal(Restaurant restaurant)
	{
		double sum = subtotal;
		if (discount > 0)
			sum += discount;
		if (fee > 0)
			sum += fee;

		if (discountCount > 0)
			sum -= restaurant.discountFor(discountCount);

		if (discounts != null && !discounts.isEmpty())
			sum -= CartController.sumForUser(discounts, null);

		return sum;
	}

	public Totals calculateTotals(Restaurant restaurant)
	{
		Totals totals = new Totals();
		totals.subtotal = getDiscountTotal(restaurant);
		totals.netAmount = 0;
		totals.amountDue = 0;
		totals.orderTotal = 0;

		// orderTotal adds every Order3 amount of every user that has orders.
		for (UserAccount userAccount : items)
		{
			if (userAccount.hasOrders())
				for (Order3 order : userAccount.getOrders())
					totals.orderTotal += order.getAmount();
		}

		// amountDue sums each payment's amount due; netAmount sums the net amounts of each
		// payment's unpaid records and skips payments whose list is null.
		for (Payment item : getItemsTotal())
		{
			totals.amountDue += item.getAmountDue();

			if (item.getUnpaidRecords() != null)
				for (Transaction card : item.getUnpaidRecords())
					totals.netAmount += card.getNetAmount().doubleValue();
		}

		totals.subtotal = CoreUtils.clampNearZero(totals.subtotal);
		totals.amountDue = CoreUtils.clampNearZero(totals.amountDue);
		totals.orderTotal = CoreUtils.clampNearZero(totals.orderTotal);
		totals.netAmount = CoreUtils.clampNearZero(totals.netAmount);
		return totals;
	}

	// Builds a new list on each call: primaryItem first when set, then the coupon of each user
	// that has one, in item order. The result may be empty but is never null.
	public List<Payment> getItemsTotal()
	{
		List<Payment> line_items = new ArrayList<>();
		if (primaryItem != null)
			line_items.add(primaryItem);

		for (UserAccount user : items)
			if (user.hasCoupon())
				line_items.add(user.getCoupon());

		return line_items;
	}

	public List<UserAccount> getItems()
	{
		return items;
	}

	public void setName(String name)
	{
		this.id = name;
	}

	public void setPhone(String phone)
	{
		this.name = phone;
	}

	public void setCustomer(Restaurant customer)
	{
		this.customer = customer;
	}

	public void setCreatedAt(Date createdAt)
	{
		this.createdAt = createdAt;
	}

	public void setSubtotal(double subtotal)
	{
		this.subtotal = subtotal;
	}

	// Linear search for the user whose id equals selectedItemId. Returns null when nothing is
	// selected or no user matches; the first match wins when ids repeat.
	public UserAccount findItemById()
	{
		if (items == null || selectedItemId == null)
			return null;

		for (UserAccount item : getItems())
			if (selectedItemId.equals(item.getId()))
				return item;

		return null;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setCardToken(String token)
	{
		this.cardToken = token;
	}

	// getPayment and setFulfillment read and write the Product kept in status, which getStatusName
	// also uses.
	public Product getPayment()
	{
		return status;
	}

	public void setFulfillment(Product status)
	{
		this.status = status;
	}

	// Prefers the Product's name and falls back to reference only when no Product is set; a
	// Product whose name is null still wins.
	public String getStatusName()
	{
		if (status != null)
			return status.getName();

		return reference;
	}

	public void setReference(String reference)
	{
		this.reference = reference;
	}

	public OrderStatus getOrderStatus()
	{
		return orderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus)
	{
		this.orderStatus = orderStatus;
	}

	public String getPickupNote()
	{
		return pickupNote;
	}

	public void setPickupNote(String pickupNote)
	{
		this.pickupNote = pickupNote;
	}

	public void setPartySize(int count)
	{
		partySize = count;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	public int getDiscountCount()
	{
		return discountCount;
	}

	public void setDiscountCount(int discountCount)
	{
		this.discountCount = discountCount;
	}

	public double getDiscount()
	{
		return discount;
	}

	// With percent true the value is stored as given; otherwise it is divided by 100, so
	// setDiscount(250, false) stores 2.5. getDiscountTotal adds the stored value only when it is
	// positive.
	public void setDiscount(double discount, boolean percent)
	{
		if (percent)
			this.discount = discount;
		else
			this.discount = discount / 100.0;
	}

	public double getFee()
	{
		return fee;
	}

	public void setFee(double fee)
	{
		this.fee = fee;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public OrderType getType()
	{
		return type;
	}

	public void setType(OrderType type)
	{
		this.type = type;
	}

	public List<LineItem> getDiscounts()
	{
		return discounts;
	}

	public void setDiscounts(List<LineItem> discounts)
	{
		this.discounts = discounts;
	}

	public String getCurrency()
	{
		return currency;
	}

	public void setCurrency(String currency)
	{
		this.currency = currency;
	}

	// Null or empty text leaves the current cart as it is. Otherwise StringMapAdapter parses the
	// text and the result is cast, so it must be a DisplayContext or a ClassCastException follows.
	public void setCart(final String text)
	{
		if (!TextUtils.isEmpty(text))
			cart = (DisplayContext) new StringMapAdapter().parseString(text);
	}

	// Replaces the cart with whatever StringMapAdapter.readOrNull reads, without the emptiness
	// check that setCart makes.
	public void setFlag(JsonReader reader)
	{
		cart = new StringMapAdapter().readOrNull(reader);
	}

	public DisplayContext getCart()
	{
		return cart;
	}

	// Null users are ignored. Every other user is appended, and a user flagged as current also
	// becomes lastItem, so the last current user added wins.
	public void addItem(UserAccount user)
	{
		if (user != null)
		{
			items.add(user);
			if (user.isCurrentUser())
				lastItem = user;
		}
	}

	// Needs lastItem to be set through addItem or setPrimaryItem; otherwise this throws
	// NullPointerException.
	public String getItemName()
	{
		return lastItem.getId();
	}

	public UserAccount getLastItem()
	{
		return lastItem;
	}

	// Writes lastItem directly, skipping addItem's isCurrentUser check, and does not add the user
	// to items.
	public void setPrimaryItem(UserAccount coupon)
	{
		lastItem = coupon;
	}

	// False when there is no lastItem; lastItem's id must not be null because equals is called on
	// it.
	public boolean isLastItemSelected()
	{
		return lastItem != null && lastItem.getId().equals(selectedItemId);
	}

	// Compares with NA only, so an order status that was never set (null) gives false.
	public boolean isStatusNA()
	{
		return getOrderStatus() == OrderStatus.NA;
	}

	public Address3 getPaymentMethod()
	{
		return paymentMethod;
	}

	public void setPaymentMethod(Address3 address)
	{
		this.paymentMethod = address;
	}

	public String getTableNumber()
	{
		return tableNumber;
	}

	public void setTableNumber(String table_number)
	{
		this.tableNumber = table_number;
	}

	public void setGuestCount(int guestCount)
	{
		this.guestCount = guestCount;
	}

	public void setTipRate(double tipRate)
	{
		this.tipRate = tipRate;
	}

	public String getSelectedItemId()
	{
		return selectedItemId;
	}

	public void setSelectedItemId(String selectedItemId)
	{
		this.selectedItemId = selectedItemId;
	}

	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	// setItemName and getGuestCount share gratuityId.
	public void setItemName(String itemName)
	{
		this.gratuityId = itemName;
	}

	public String getGuestCount()
	{
		return gratuityId;
	}

	public void setReservations(List<Order3> reservations)
	{
		this.reservations = reservations;
	}

	public Date getReservationDate()
	{
		return reservationDate;
	}

	public void setReservationDate(Date reservationDate)
	{
		this.reservationDate = reservationDate;
	}

	public Payment getPrimaryItem()
	{
		return primaryItem;
	}

	// Sets primaryItem, which getItemsTotal lists first and getItemModifiers reads.
	public void setPayment(Payment primaryItem)
	{
		this.primaryItem = primaryItem;
	}

	public void setCard(Transaction payment)
	{
		this.payment = payment;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	// Example: flags 5 (0x01 | 0x04) gives true, while flags 1 gives false.
	public boolean hasDeliveryFeeSplit()
	{
		return (flags & OrderFlag.DELIVERY_FEE_SPLITTED.getValue()) != 0;
	}

	public Reminder getFulfillment()
	{
		return fulfillment;
	}

	public void setFulfillmentOption(Reminder fulfillment)
	{
		this.fulfillment = fulfillment;
	}

	public Feedback getDeliveryAddress()
	{
		return deliveryAddress;
	}

	public void setDeliveryAddress(Feedback address)
	{
		this.deliveryAddress = address;
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public void setConfirmed(boolean confirmed)
	{
		this.confirmed = confirmed;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note;
	}

	// Returns the primary payment's adjustments, or null when there is no primary payment or it
	// has no adjustments.
	public List<Adjustment> getItemModifiers()
	{
		if (primaryItem != null && primaryItem.getAdjustments() != null)
			return primaryItem.getAdjustments();

		return null;
	}

	public Profile getSchedule()
	{
		return schedule;
	}

	public void setSchedule(Profile schedule)
	{
		this.schedule = schedule;
	}
}
