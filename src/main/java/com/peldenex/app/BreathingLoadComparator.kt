/*
 * Compares session summaries by start time, with the arguments swapped so later starts sort first.
 */
package com.peldenex.app

// Orders sessions newest first.
class BreathingLoadComparator : Comparator<BreathingSessionSummary> {
        /**
         * Equal start times return zero.
         */
        override fun compare(a: BreathingSessionSummary, b: BreathingSessionSummary): Int =
            compareValues(b.startedAtEpochMillis, a.startedAtEpochMillis)
    }
