package com.allavia.radioapps.ui.general

import android.widget.TextView
import androidx.fragment.app.Fragment

import com.allavia.radioapps.R
import com.allavia.radioapps.ui.activity.FragmentActivity

/**
 * A page of the app: pushes and pops pages through its activity and shows its title in the
 * header's message view while it is on screen.
 */
open class NavigationFragment : Fragment() {
    open val titleId: Int = R.string.appName
    open val leftButtonCode: Int? = null

    open fun getTitle(): String {
        return getString(titleId)
    }

    open fun onLeftButtonClicked() {
    }

    fun push(fragment: Fragment) {
        (activity as? FragmentActivity)?.push(fragment)
    }

    fun pop() {
        (activity as? FragmentActivity)?.pop()
    }

    override fun onResume() {
        super.onResume()
        activity?.findViewById<TextView>(R.id.app_message)?.text = getTitle()
    }
}
