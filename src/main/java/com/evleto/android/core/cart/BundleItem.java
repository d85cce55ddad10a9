package com.evleto.android.core.cart;

/**
 * Item carrying an M_N_X promotion with its m, n and x values
 */
public class BundleItem extends CartItem {
    /**
     * Meanings of m, n and x come from the M_N_X promotion and are not checked here.
     */
    private int m;
    private int n;
    private int x;

    public BundleItem(){
        // The promotion is set at construction so that the writer's M_N_X cast always holds for
        // this class.
        setPromotion(PromotionType.M_N_X);
    }

    public int getM() {
        return m;
    }

    public void setM(int m) {
        this.m = m;
    }

    public int getN() {
        return n;
    }

    public void setN(int n) {
        this.n = n;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }
}
