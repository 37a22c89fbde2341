package com.allavia.radioapps.ui.form

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A titled text field.
 */
class TextFieldRow(context: Context, title: String) : Row<String>(context, title) {
    lateinit var editView: EditText
        private set

    init {
        completeConstruction()
    }

    override fun build() {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(10, 10, 10, 10)
        titleView = TextView(context)
        titleView?.text = getTitle()
        titleView?.setTextAppearance(titleStyle)
        layout.addView(titleView)
        editView = EditText(context)
        editView.setTextAppearance(textStyle)
        inputView = editView
        editView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                value = s.toString()
                triggerValueChanged()
            }
        })
        layout.addView(editView)
        contentView.addView(layout)
    }

    override fun valueUpdated() {
        if (editView.text.toString() != (value ?: "")) editView.setText(value)
    }
}
