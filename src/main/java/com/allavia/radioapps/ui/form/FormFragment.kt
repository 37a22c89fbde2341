/*
 * Base fragment for forms: onCreateView inflates a scrolling vertical layout, lets subclasses add
 * rows in createComponents, appends Save and Cancel buttons after them, then runs loadForm. Rows
 * are tracked in rows, linked back to the form, and given the fragment's isEditable flag on load.
 * checkComponents enables Save only while every row is valid, and onDestroyView removes and
 * forgets all rows so a new view rebuilds them.
 */
package com.allavia.radioapps.ui.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

import com.allavia.radioapps.R
import com.allavia.radioapps.ui.general.NavigationFragment

abstract class FormFragment : NavigationFragment(), Form
{
    // Copied to rows only when loadForm runs; changing it later does not reach existing rows until
    // then.
    var isEditable = false
    protected var rows = mutableListOf<RowCore>()
    protected lateinit var layout : LinearLayout
    protected lateinit var scrollView : ScrollView
    protected lateinit var cancelButton : Button
    protected var okButton : Button? = null
    protected var addButtons = true

    // Needs layout, so call it from createComponents or later, not before onCreateView.
    protected fun addRow(row : RowCore) {
        rows.add(row)
        row.form = this
        layout.addView(row.view(), LinearLayout.LayoutParams.MATCH_PARENT)
    }

    protected fun removeRow(row : RowCore) {
        rows.remove(row)
        layout.removeView(row.view())
    }

    protected open fun loadForm() {
        rows.forEach { row ->
            row.isEditable = isEditable
        }
        okButton?.let {
            if (!isEditable) it.visibility = View.GONE
            else it.visibility = View.VISIBLE
        }
    }

    protected abstract fun saveForm()

    protected fun destroyComponents() {
        rows.forEach { row ->
            layout.removeView(row.view())
        }
        rows.clear()
    }

    // Stops at the first invalid row; an empty form counts as valid.
    fun validate() : Boolean {
        rows.forEach { row ->
            if (!row.valid()) return false
        }
        return true
    }

    fun setAddButtons(value: Boolean?) {
        // Read only in onCreateView, so it must be set before the view is created; a null argument
        // throws.
        addButtons = value!!
    }

    override fun checkComponents() {
        val validity = validate()
        okButton?.isEnabled = validity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ) : View? {
        scrollView = inflater.inflate(
            R.layout.fragment_form, container, false) as ScrollView
        layout = scrollView.findViewById<View>(R.id.object_layout) as LinearLayout

        createComponents()

        if (addButtons) {
            okButton = Button(activity)
            okButton?.text = getText(R.string.save)
            okButton?.setOnClickListener {
                saveForm()
            }
            layout.addView(okButton)
            cancelButton = Button(activity)
            cancelButton.text = getText(R.string.cancel)
            cancelButton.setOnClickListener() {
                pop()
            }
            layout.addView(cancelButton)
        }

        loadForm()
        return scrollView
    }

    protected open fun createComponents() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        destroyComponents()
    }
}
