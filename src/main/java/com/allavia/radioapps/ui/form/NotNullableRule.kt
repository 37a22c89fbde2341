/*
 * Marks a field mandatory: a null value yields a localized message, or a fixed English one without
 * a context; any other value passes.
 */
package com.allavia.radioapps.ui.form

import com.allavia.radioapps.R
import com.allavia.radioapps.ui.general.LocalApplication

class NotNullableRule<DataType>() : Rule<DataType>
{
    override fun validate(value : DataType?) : String? {
        if (value == null) {
            return LocalApplication.context
                ?.getString(R.string.rule_null) ?: "This is a mandatory field!"
        }
        return null
    }

    override fun hashCode() : Int {
        return 180908852
    }
}
