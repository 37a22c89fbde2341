/*
 * A two-part row inflated from row_label: a title on one side and the value shown in labelView,
 * aligned to the end by default. An empty title has its side margins removed in build, and
 * setTitleVisibility hides or shows the title while zeroing or restoring those margins through the
 * shared savedMargin.
 */
package com.allavia.radioapps.ui.form

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.allavia.radioapps.R

class LabelRow : Row<String>
{
    internal var textAlignment = TextView.TEXT_ALIGNMENT_TEXT_END
    lateinit var labelView : TextView
        internal set

    companion object {
        /**
         * Shared by all LabelRow instances; the last row to hide a title with a margin sets the
         * margin every row restores.
         */
        internal var savedMargin : Int = 10
    }

    constructor (
        context: Context,
        title: String
    ) : super(context, title) {
        completeConstruction()
    }

    constructor (
        context: Context,
        title: String,
        textAlignment: Int
    ) : super(context, title) {
        this.textAlignment = textAlignment
        completeConstruction()
    }

    override fun build () {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        val root = inflater.inflate(R.layout.row_label, contentView, true)
        titleView = root.findViewById<View>(R.id.row_label_title) as TextView
        labelView = root.findViewById<View>(R.id.row_label_value) as TextView

        val title = getTitle()
        titleView?.text = title

        // With no title the title view keeps no margins, so it takes no space beside the value;
        // otherwise it gets titleStyle.
        if (title.isNullOrEmpty()) {
            val params = titleView!!.layoutParams as RelativeLayout.LayoutParams
            params.leftMargin = 0
            params.rightMargin = 0
            titleView?.layoutParams = params
        }
        else titleView?.setTextAppearance(titleStyle)
        labelView.setTextAppearance(textStyle)
    }

    override fun valueUpdated() {
        // A null value shows as empty text; alignment is reapplied on every update.
        if (value == null) labelView.text = ""
        else labelView.text = value
        labelView.textAlignment = textAlignment
    }

    fun setTitleVisibility(visibility: Int) {
        val params = titleView?.layoutParams as RelativeLayout.LayoutParams
        // Example: leftMargin 16 and GONE saves 16 and zeroes both sides; a later VISIBLE sets
        // both sides to 16. If leftMargin was already 0, savedMargin keeps its earlier value, 10
        // by default.
        if (visibility == View.GONE) {
            // Only a non-zero left margin is saved; on restore it is used for both sides.
            if (params.leftMargin != 0) savedMargin = params.leftMargin
            params.leftMargin = 0
            params.rightMargin = 0
        }
        else {
            params.leftMargin = savedMargin
            params.rightMargin = savedMargin
        }
        titleView?.layoutParams = params
        titleView?.visibility = visibility
    }
}
