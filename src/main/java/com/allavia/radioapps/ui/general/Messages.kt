package com.allavia.radioapps.ui.general

import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Short messages for the user, shown as toasts on the application context.
 */
object Messages {
    fun showError(message: String) {
        show(message)
    }

    fun showError(@StringRes message: Int) {
        LocalApplication.context?.let { show(it.getString(message)) }
    }

    fun showInfo(message: String) {
        show(message)
    }

    private fun show(message: String) {
        LocalApplication.context?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
    }
}
