/*
 * Rejects values greater than a fixed maximum with a message naming that maximum; null values and
 * values within range yield null.
 */
package com.allavia.radioapps.ui.form

import com.allavia.radioapps.R
import com.allavia.radioapps.ui.general.LocalApplication

class MaximumRule<T : Comparable<T>>(private val maximum : T) : Rule<T>
{
    override fun validate(value : T?) : String? {
        if (value != null) {
            if (value > maximum) {
                // Without a context the message is just the maximum, e.g. "100".
                var message = LocalApplication.context
                    ?.getString(R.string.rule_maximum) ?: "%s"
                message = java.lang.String.format(message, maximum.toString())
                return message
            }
        }
        return null
    }

    override fun hashCode() : Int {
        return -1618899958
    }
}
