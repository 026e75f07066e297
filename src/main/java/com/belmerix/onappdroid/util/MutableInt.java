package com.belmerix.onappdroid.util;

/**
 * An int that can be read and replaced through a shared reference, such as a form value shared
 * by a seek bar and a text field.
 */
public class MutableInt implements Mutable {

    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        // The value is boxed on each call, so the caller holds a snapshot that later setValue
        // calls do not change.
        return Integer.valueOf(value);
    }

    /**
     * Takes any Number, keeping its int value.
     */
    @Override
    public void setValue(Object value) {
        // Fractions are cut off and wider values wrap. For example, 2.9 becomes 2 and 5000000000L
        // becomes 705032704. A null or a non-Number throws.
        this.value = ((Number) value).intValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
