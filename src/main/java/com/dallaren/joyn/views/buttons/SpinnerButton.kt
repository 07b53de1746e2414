/*
 * Turns a MaterialButton into a loading indicator: showSpinner disables it, hides the label by
 * switching to a transparent text color and starts an animated drawable placed above the text.
 * hideSpinner re-enables it, clears the drawables and restores the text color read at
 * construction.
 */
package com.dallaren.joyn.views.buttons

import android.content.Context
import android.graphics.drawable.Animatable
import android.support.v4.content.ContextCompat
import android.support.design.button.MaterialButton
import android.util.AttributeSet
import com.dallaren.joyn.R

class SpinnerButton : MaterialButton {

  /**
   * Read once at construction, so hideSpinner restores this color even if the text color was
   * changed later.
   */
  private var mDefaultTextColor = currentTextColor
  private var mDisabledTextColor = ContextCompat.getColor(context, R.color.transparent)


  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  fun showSpinner() {
    val density = resources.displayMetrics.density
    // Sizes in dp converted to pixels; at density 2.0 this gives 48 px and padding 8 px.
    val spinnerSize = Math.round(24 * density)
    val padding = Math.round(4 * density)
    isEnabled = false
    setTextColor(mDisabledTextColor)
    val spinnerDrawable = ContextCompat.getDrawable(context, R.drawable.spinner_animation)!!
    // At density 2.0 the bounds span x 8..48 and y 0..48.
    spinnerDrawable.setBounds(padding, 0, spinnerSize, spinnerSize)
    setCompoundDrawables(null, spinnerDrawable, null, null)
    (spinnerDrawable as Animatable).start()
  }

  fun hideSpinner() {
    isEnabled = true
    setCompoundDrawables(null, null, null, null)
    setTextColor(mDefaultTextColor)
  }
}
