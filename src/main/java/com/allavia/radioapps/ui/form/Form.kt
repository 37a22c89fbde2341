package com.allavia.radioapps.ui.form

/**
 * A form re-checks its components whenever one of its rows changes.
 */
interface Form {
    fun checkComponents()
}
