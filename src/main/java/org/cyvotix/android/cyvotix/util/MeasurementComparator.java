/*
 * Orders measurement headers by time, newest first, by swapping the arguments to Long.compare,
 * which cannot overflow as subtraction could.
 */
package org.cyvotix.android.cyvotix.util;

import java.util.Comparator;

import org.cyvotix.android.cyvotix.model.MeasurementHeader;

/**
 * Sorts measurements newest first.
 */
public class MeasurementComparator implements Comparator<MeasurementHeader> {

    @Override
    public int compare(MeasurementHeader first, MeasurementHeader second) {
        return Long.compare(second.getTime(), first.getTime());
    }
}
