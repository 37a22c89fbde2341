package com.allavia.radioapps.ui.form

import android.content.Context
import android.widget.Switch

/**
 * A titled on/off switch.
 */
class SwitchRow(context: Context, title: String) : Row<Boolean>(context, title) {
    private lateinit var switchView: Switch

    init {
        completeConstruction()
    }

    override fun build() {
        switchView = Switch(context)
        switchView.setPadding(10, 10, 10, 10)
        switchView.text = getTitle()
        switchView.setTextAppearance(titleStyle)
        inputView = switchView
        titleView = switchView
        switchView.setOnCheckedChangeListener { _, isChecked ->
            if (value != isChecked) {
                value = isChecked
                triggerValueChanged()
            }
        }
        contentView.addView(switchView)
    }

    override fun valueUpdated() {
        switchView.isChecked = value ?: false
    }
}
