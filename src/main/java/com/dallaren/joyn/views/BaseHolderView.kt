/*
 * Base class for labelled form rows that show an error by fading in a message and switching the
 * content view's background drawable. Subclasses supply the title, error and content views.
 * setError and revertErrorAnimation only run the animations. shouldReverse tells the subclass that
 * the background transition still has to be reversed once the error is cleared.
 */
package com.dallaren.joyn.views

import android.animation.Animator
import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.support.annotation.CallSuper
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View

abstract class BaseHolderView : ConstraintLayout, HolderView {
    abstract val contentContainer: View
    abstract var titleTextView: JoynTextView
    abstract var errorTextView: JoynTextView
    /**
     * Changed only through setEditable; while it is false, setError does nothing.
     */
    var isEditableInternal: Boolean = false

    override fun setTitle(title: String) {
        titleTextView.text = title
    }

    override fun setError(error: String?) {
        if (!isEditableInternal) return
        // A visible error stays until revertErrorAnimation runs. That method sets GONE only after
        // its fade ends, so calls made during the fade also return here.
        if (errorTextView.visibility == View.VISIBLE) return

        if (error == null) {
            revertErrorAnimation()
            return
        }

        errorTextView.text = error
        errorTextView.alpha = 0f
        errorTextView.visibility = View.VISIBLE
        // A fresh listener replaces the hide-on-end listener that revertErrorAnimation leaves on
        // the view's shared animator; otherwise that listener would set the text GONE right after
        // it fades in.
        errorTextView.animate().alpha(1f).setDuration(300).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        (contentContainer.background as TransitionDrawable).startTransition(300)
        // The background must be a TransitionDrawable or the cast above throws; this flag lets the
        // subclass run the matching reverse exactly once.
        shouldReverse = true
    }

    var shouldReverse: Boolean = false

    /**
     * Overrides must call super so that setError sees the current editable state.
     */
    @CallSuper
    open fun setEditable(isEditable: Boolean) {
        isEditableInternal = isEditable
    }

    constructor(context: Context) : this(context, attrs = null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun requestFocusToTitle() {
        titleTextView.requestFocus()
    }

    internal fun revertErrorAnimation() {
        // Fades out in half the show time and hides the view only when the fade ends; it leaves
        // the background and shouldReverse untouched, so callers reverse those themselves.
        errorTextView.animate().alpha(0f).setDuration(150).setListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                errorTextView.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {}
        })
    }
}
