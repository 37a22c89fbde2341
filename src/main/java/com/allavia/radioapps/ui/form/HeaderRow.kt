/*
 * A title-only row inflated from row_header, with a button exposed as buttonView. The title text
 * is stored as the row's value, and valueUpdated copies each new value into titleView, whose
 * alignment defaults to start.
 */
package com.allavia.radioapps.ui.form

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import com.allavia.radioapps.R

class HeaderRow : Row<String> {
    lateinit var buttonView : Button
        internal set
    internal var textAlignment = TextView.TEXT_ALIGNMENT_TEXT_START

    constructor(
        context : Context,
        attrs: AttributeSet
    ) : super(context, attrs) {
        completeConstruction()
    }

    constructor(
        context : Context,
        title: String
    ) : super(context, title) {
        // The title goes into value as well as into the base title, because valueUpdated displays
        // value rather than the title.
        value = title
        completeConstruction()
    }

    constructor(
        context: Context,
        title: String,
        textAlignment: Int
    ) : super(context, title) {
        value = title
        this.textAlignment = textAlignment
        completeConstruction()
    }

    override fun build() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
            as LayoutInflater
        inflater.inflate(R.layout.row_header, this, true)
        titleView = findViewById(R.id.row_header_title)
        titleView?.setTextAppearance(R.style.RowTitle)
        titleView?.textAlignment = textAlignment
        buttonView = findViewById(R.id.row_header_button)
    }

    override fun valueUpdated() {
        super.valueUpdated()
        // Requires build to have set titleView first; otherwise this throws.
        titleView!!.text = value
    }
}
