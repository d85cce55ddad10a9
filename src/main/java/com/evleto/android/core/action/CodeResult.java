/*
 * Holds a code and an optional extra value, set only through the constructors; the one-argument
 * constructor leaves the extra null.
 */
package com.evleto.android.core.action;

public class CodeResult {
    private String code;
    private String extra;

    public CodeResult(String code, String extra) {
        this.code = code;
        this.extra = extra;
    }

    public CodeResult(String code) {
        this(code, null);
    }

    public String getCode() {
        return code;
    }

    public String getExtra() {
        return extra;
    }
}
