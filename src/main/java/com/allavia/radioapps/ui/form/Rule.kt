package com.allavia.radioapps.ui.form

/**
 * A validation rule: returns the message to show for an invalid value, or null when it passes.
 */
interface Rule<T> {
    fun validate(value: T?): String?
}
