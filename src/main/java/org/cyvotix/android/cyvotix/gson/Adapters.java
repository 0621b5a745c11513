/*
 * Holds one shared instance of each number type adapter as a constant for reuse.
 */
package org.cyvotix.android.cyvotix.gson;

public class Adapters {
    public static final NumberTypeAdapter NUMBER_TYPE_ADAPTER = new NumberTypeAdapter();
    public static final LongTypeAdapter LONG_TYPE_ADAPTER = new LongTypeAdapter();
    public static final DoubleTypeAdapter DOUBLE_TYPE_ADAPTER = new DoubleTypeAdapter();

}
