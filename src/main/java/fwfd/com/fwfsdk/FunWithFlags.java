/*
 * Process-wide singleton created on first use under a lock. It owns one FWFUser that callers fill
 * in through getUser. getFwfConfig returns the shared FWFConfig singleton rather than a field of
 * its own.
 */
package fwfd.com.fwfsdk;

import fwfd.com.fwfsdk.model.db.FWFConfig;
import fwfd.com.fwfsdk.model.db.FWFUser;

/**
 * Entry point of the feature-flag SDK: its configuration and the user flags are evaluated for.
 */
public class FunWithFlags {
    private static FunWithFlags instance;

    private final FWFUser user = new FWFUser();

    public static synchronized FunWithFlags getInstance() {
        if (instance == null) {
            instance = new FunWithFlags();
        }
        return instance;
    }

    public FWFConfig getFwfConfig() {
        return FWFConfig.getInstance();
    }

    public FWFUser getUser() {
        return user;
    }
}
