/*
 * Sorts session summaries by descending start time, passing b before a to compareValues.
 */
package com.peldenex.app

// Orders sessions newest first.
class BreathingSaveComparator : Comparator<BreathingSessionSummary> {
        /**
         * Summaries with the same start time compare as equal.
         */
        override fun compare(a: BreathingSessionSummary, b: BreathingSessionSummary): Int =
            compareValues(b.startedAtEpochMillis, a.startedAtEpochMillis)
    }
