/*
 * Holds an int count that starts at a given value and only grows by one per call.
 */
package fwfd.com.fwfsdk.util;

public class FWFCounter {

    private int counter;

    public FWFCounter(int counter) {
        this.counter = counter;
    }

    public int getCounter() {
        return counter;
    }

    public void sumCounter() {
        this.counter++;
    }
}
