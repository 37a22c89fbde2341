package com.allavia.radioapps.ui.fragments

import android.view.View

import com.allavia.radioapps.R
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.style.Style

/**
 * The station's about text.
 */
class AboutFragment : FormFragment() {
    override fun getTitle(): String {
        return getString(R.string.title_about)
    }

    override fun createComponents() {
        addButtons = false
        val context = context ?: return
        val manager = RadioServiceManager.shared
        val row = LabelRow(context, "", View.TEXT_ALIGNMENT_TEXT_START)
        row.value = manager.about
        addRow(row)
        Style(manager).style(row)
    }

    override fun saveForm() {
    }
}
