package com.allavia.radioapps.ui.style

import com.allavia.radioapps.service.RadioService
import com.allavia.radioapps.ui.form.Row

/**
 * Gives form rows the station's colours.
 */
class Style(private val manager: RadioService) {
    fun style(row: Row<*>) {
        row.setBackgroundColor(manager.backgroundColor)
        row.titleView?.setTextColor(manager.foregroundColor)
    }
}
