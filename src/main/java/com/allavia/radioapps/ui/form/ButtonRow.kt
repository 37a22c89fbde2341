/*
 * A form row whose content is a single button filling the row; clicking it reports a value change
 * through triggerValueChanged. The title is kept in titleText and mirrored into titleView when
 * set.
 */
package com.allavia.radioapps.ui.form

import android.content.Context
import android.widget.Button
import android.widget.FrameLayout

class ButtonRow (
    context: Context,
    title: String
) : Row<String>(context, title)
{
    private lateinit var button : Button
    private var titleText : String? = null

    init {
        completeConstruction()
    }

    override fun build()
    {
        button = Button(context)
        button.text = getTitle()
        button.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        contentView.addView(button)
        button.setOnClickListener {
            this.triggerValueChanged()
        }
    }

    override fun getTitle() : String? {
        return titleText
    }

    override fun setTitle(value : String?) {
        titleText = value
        titleView?.text = value
    }

    /**
     * Replaces the listener installed by build, so triggerValueChanged stops firing; button must
     * already exist.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        button.setOnClickListener(l)
    }

}
