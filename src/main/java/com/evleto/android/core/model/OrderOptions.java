/*
 * Plain holder for an order option: key, label, category, code, order type, a ProfileData rule, an
 * enabled flag and a priority, all filled through setters. A new instance is disabled, has
 * priority 0 and null references until the setters run.
 */
package com.evleto.android.core.model;

public class OrderOptions {
    private String key;
    private String label;
    private String category;
    private String code;
    private OrderType orderType;
    private ProfileData rule;
    private boolean enabled;
    private int priority;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ProfileData getRule() {
        return rule;
    }

    public void setRule(ProfileData rule) {
        this.rule = rule;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrderType(OrderType type) {
        this.orderType = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
