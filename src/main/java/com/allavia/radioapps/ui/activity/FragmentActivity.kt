package com.allavia.radioapps.ui.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * An activity that shows one page at a time in the view [frameId], with a back stack of pushed
 * pages.
 */
open class FragmentActivity : AppCompatActivity() {
    var frameId: Int = 0

    /** Shows [fragment] as the root page, dropping every pushed page. */
    fun setFragment(fragment: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(frameId, fragment).commit()
    }

    fun push(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(frameId, fragment)
            .addToBackStack(null)
            .commit()
    }

    fun pop() {
        supportFragmentManager.popBackStack()
    }
}
