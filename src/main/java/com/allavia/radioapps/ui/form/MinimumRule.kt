/*
 * Rejects values smaller than a fixed minimum with a message naming that minimum; null values and
 * values within range yield null.
 */
package com.allavia.radioapps.ui.form

import com.allavia.radioapps.R
import com.allavia.radioapps.ui.general.LocalApplication

class MinimumRule<T : Comparable<T>>(private val minimum : T) : Rule<T>
{
    override fun validate(value : T?) : String? {
        if (value != null) {
            if (value < minimum) {
                var message = LocalApplication.context
                    ?.getString(R.string.rule_minimum) ?: "%s"
                message = java.lang.String.format(message, minimum.toString())
                return message
            }
        }
        return null
    }

    /**
     * Same constant for every instance and as MaximumRule, whatever minimum holds.
     */
    override fun hashCode() : Int {
        return -1618899958
    }
}
