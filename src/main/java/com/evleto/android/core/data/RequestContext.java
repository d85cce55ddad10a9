/*
 * RequestContext tags a request with a RequestType and carries a Bundle of extras. The constructor
 * creates the Bundle and there is no setter, so getExtras is never null and callers add to it in
 * place. type stays null until setType is called.
 */
package com.evleto.android.core.data;

import android.os.Bundle;

public class RequestContext {

    public enum RequestType {
        ACQUISITION ("acquisition"),
        /**
         * Each type carries a lowercase label that getLabel returns.
         */
        REORDER ("reorder");

        private String label;

        RequestType(String label) {
            this.label = label;
        }

        public String getLabel() { return label; }
    }

    private RequestType type;

    private Bundle extras;

    public RequestContext() {
        extras = new Bundle();
    }

    public Bundle getExtras() { return extras; }

    public RequestType getType() { return type; }
    public void setType(RequestType type) { this.type = type; }
}
