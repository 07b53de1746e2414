@file:JvmName("BaseActivityKt")

package com.dallaren.joyn.ui.common

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

/**
 * add() here attaches no tag to the fragment, so tag only names the back-stack entry; the replace
 * variants also tag the fragment.
 */
fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    supportFragmentManager.inTransaction({
        add(frameId, fragment)
    }, addToBackStack, tag)
}

fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    supportFragmentManager.inTransaction({
        replace(frameId, fragment, tag)
    }, addToBackStack, tag)
}

fun Fragment.addFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    // fragmentManager is null while the fragment is detached, and then nothing is committed.
    fragmentManager?.inTransaction({
        add(frameId, fragment)
    }, addToBackStack, tag)
}

fun Fragment.replaceFragment(fragment: Fragment, frameId: Int, addToBackStack : Boolean = false, tag: String? = null) {
    fragmentManager?.inTransaction({
        replace(frameId, fragment, tag)
    }, addToBackStack, tag)
}

/**
 * The transition is set after func(), and commit() runs asynchronously, so the change is not
 * visible right after this returns.
 */
inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit, addToBackStack : Boolean = false, tag: String? = null) {
    val fragmentTransaction = beginTransaction()
    fragmentTransaction.func()
    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    if (addToBackStack) {
        fragmentTransaction.addToBackStack(tag)
    }
    fragmentTransaction.commit()
}
