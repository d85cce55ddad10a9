/*
 * Starts EditAddressActivity with an "EditAddress" extra. launchNew passes a fixed Long, and
 * launchEdit passes the address's getLatitudeBits value. That extra is the only thing that differs
 * between the two launches.
 */
package com.evleto.android.core.ui.widgets.address;

import android.content.Context;
import android.content.Intent;

import com.evleto.android.core.model.Address3;
import com.evleto.android.core.ui.edit.EditAddressActivity;

public class EditAddressLauncher {

    public static void launchNew(Context context) {
        Intent intent = new Intent(context, EditAddressActivity.class);
        intent.putExtra("EditAddress", new Long(-2147483648L));
        context.startActivity(intent);
    }

    public static void launchEdit(Context context, Address3 address3) {
        Intent intent = new Intent(context, EditAddressActivity.class);
        // address3 must be non-null; its getLatitudeBits value is what the activity receives.
        intent.putExtra("EditAddress", address3.getLatitudeBits());
        context.startActivity(intent);
    }
}
