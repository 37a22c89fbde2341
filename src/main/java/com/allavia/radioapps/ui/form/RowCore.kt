package com.allavia.radioapps.ui.form

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The view base of every form row, whatever its value type.
 */
abstract class RowCore : FrameLayout {
    var form: Form? = null
    open var isEditable = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun view(): View {
        return this
    }

    abstract fun valid(): Boolean
}
