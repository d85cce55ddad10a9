/*
 * Parses one order JSON object into an Order, mapping short keys to setters. The first payment
 * from the "trans" array is taken through TransactionListParser. JSON nulls are skipped before
 * dispatch, and IOExceptions propagate. The order is discarded, and null returned, when getId is
 * still null after parsing.
 */
package com.evleto.android.core.adapters;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.evleto.android.core.model.Order;
import com.evleto.android.core.model.Payment;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class OrderAdapter extends BaseJsonParser {


	@Override
	protected Object readValue(JsonReader reader)
			throws IOException {
		return readOrder(reader);
	}

	private Order readOrder(JsonReader reader) throws IOException {
		Order order = new Order();
		String name;
		reader.beginObject();

		while (reader.hasNext()) {
			name = reader.nextName();
			// Skipping nulls here keeps the typed next* calls below from throwing on a null token.
			if(reader.peek().equals(JsonToken.NULL)) {
				reader.skipValue();
				continue;
			}
			if ("oId".equals(name))
				order.setName(reader.nextString());
			else if ("rId".equals(name))
				order.getCustomer().setId(reader.nextString());
			else if ("oRId".equals(name))
				order.setTimestamp(reader.nextLong());
			else if ("ep".equals(name))
				order.setItemCount(reader.nextInt());
			else if ("pf".equals(name))
				order.setDiscount(reader.nextDouble(), false);
			else if ("dfv".equals(name))
				order.setFee(reader.nextDouble());
			else if ("dfn".equals(name))
				order.setComment(reader.nextString());
			else if ("delAreaId".equals(name) && reader.peek() != JsonToken.NULL)
				order.setSource(reader.nextString());
			else if ("oSt".equals(name))
				order.setOrderStatus(Order.OrderStatus.fromValue(reader.nextInt()));
			else if ("rsn".equals(name) && reader.peek() != JsonToken.NULL)
				order.setCurrency(reader.nextString());
			else if ("languagePack".equals(name) && reader.peek() != JsonToken.NULL)
				order.setCart(reader.nextString());
			else if ("estDelDate".equals(name))
				order.setReservationDate(new Date(reader.nextLong()));
			else if ("trans".equals(name)) {
				// Only the first transaction is kept; an empty array leaves the payment unset. The
				// returned list is used without a null check.
				List<Payment> payments = new TransactionListParser().readTransactions(reader);
				if (!payments.isEmpty())
					order.setPayment(payments.get(0));
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		// an order without an id is treated as missing
		return order.getId() == null ? null : order;
	}

}
