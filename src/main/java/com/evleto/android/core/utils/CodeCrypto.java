/*
 * decrypt ignores its argument and returns null for every code, null included, so no code resolves
 * to an id here.
 */
package com.evleto.android.core.utils;

/**
 * Offline resolution of a claimed code to a restaurant id. The cipher of these codes is not part
 * of the app's sources, so no code resolves locally: decrypt gives null and the claim goes to the
 * server (RestaurantManager then skips its local fallback).
 */
public class CodeCrypto {

    private CodeCrypto() {}

    public static String decrypt(String code) {
        return null;
    }
}
