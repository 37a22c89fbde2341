package com.allavia.radioapps.ui.form

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.allavia.radioapps.R

/**
 * A form row holding one value of type [T]. Subclasses build their views in [build], which
 * their constructors run through [completeConstruction], and show the value in [valueUpdated].
 */
abstract class Row<T> : RowCore {
    interface RowChangedListener<T> {
        fun rowChanged(value: T)
    }

    private var title: String? = null
    private var built = false
    private var listener: RowChangedListener<T?>? = null
    private val accessoryView = ImageView(context)

    var titleView: TextView? = null
    /** The view that takes the user's input: enabled only while the row is editable. */
    protected var inputView: View? = null
    val contentView = FrameLayout(context)
    var titleStyle = R.style.RowTitle
    var textStyle = android.R.style.TextAppearance_Medium
    val rules = mutableListOf<Rule<T>>()

    var value: T? = null
        set(value) {
            field = value
            // The views exist only once build() has run.
            if (built) valueUpdated()
        }

    override var isEditable: Boolean
        get() = super.isEditable
        set(value) {
            super.isEditable = value
            inputView?.isEnabled = value
        }

    var accessoryImage: Drawable? = null
        set(value) {
            field = value
            accessoryView.setImageDrawable(value)
            accessoryView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    constructor(context: Context, title: String) : super(context) {
        this.title = title
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val attributes = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title))
        title = attributes.getString(0)
        attributes.recycle()
    }

    protected fun completeConstruction() {
        addView(contentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        accessoryView.visibility = View.GONE
        addView(accessoryView, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        setTitle(title)
        build()
        inputView?.isEnabled = isEditable
        built = true
        valueUpdated()
    }

    abstract fun build()

    open fun valueUpdated() {
    }

    open fun getTitle(): String? {
        return title
    }

    open fun setTitle(value: String?) {
        title = value
        titleView?.text = value
    }

    fun setOnRowChangedListener(listener: RowChangedListener<T?>) {
        this.listener = listener
    }

    /** Reports a change made through the row's views to its listener and its form. */
    fun triggerValueChanged() {
        listener?.rowChanged(value)
        form?.checkComponents()
    }

    override fun valid(): Boolean {
        return rules.all { it.validate(value) == null }
    }
}
