/*
 * Wraps another message comparator and breaks its ties by message id, which gives a fixed order
 * when ids are unique.
 */
package com.peldenex.app

import com.peldenex.app.data.MessageDto

class NormalizeMessagesComparator(
            private val previous: Comparator<MessageDto>,
        ) : Comparator<MessageDto> {
            override fun compare(a: MessageDto, b: MessageDto): Int {
                val result = previous.compare(a, b)
                // Ids are compared only when previous returns zero.
                return if (result != 0) result else compareValues(a.id, b.id)
            }
        }
