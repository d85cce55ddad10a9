/*
 * Identifies a call by its name and action, both required non-null; equal pairs give equal keys,
 * so a request and the spec registered for it land in the same map slot.
 */
package com.evleto.android.core.calls;

import com.evleto.android.connectivity.ServerRequest;

public class CallKey {

    private String name;
    private String action;

    /**
     * Computed once in initialize; name and action never change afterwards, so the cached value
     * stays valid for the key's lifetime.
     */
    private int hash;

    public CallKey(String name, String action) {
        initialize(name, action);
    }

    public CallKey(ServerRequest call) {
        if (call == null)
            throw new IllegalArgumentException("call must not be null!");

        initialize(call.getName(), call.getAction());
    }

    private void initialize(String name, String action) {
        if (name == null)
            throw new IllegalArgumentException("name must not be null!");
        if (action == null)
            throw new IllegalArgumentException("action must not be null");

        this.name = name;
        this.action = action;

        // The parts are joined with "_" before hashing, so ("a_b", "c") and ("a", "b_c") share a
        // hash, but equals compares each part separately and keeps them distinct.
        this.hash = (name + "_" + action).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (this == o)
            return true;

        if (!(o instanceof CallKey))
            return false;

        CallKey another = (CallKey) o;

        return name.equals(another.name) && action.equals(another.action);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "{" +
                "name: " + name +
                ", action: " + action +
                '}';
    }
}
