/*
 * Labelled form row whose content is a button in editable mode and a plain text label in read-only
 * mode. The constructor inflates the layout, reads the bhv_ attributes and applies the editable
 * state. setContent writes the same text to both views, so switching mode keeps them in step. The
 * button is the content container, so an error shown by the base class switches the button's
 * background, and the next change to the button text clears the error and reverses that switch.
 */
package com.dallaren.joyn.views

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.support.annotation.DrawableRes
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatButton
import android.text.Editable
import android.util.AttributeSet
import android.view.View
import com.dallaren.joyn.R

class ButtonHolderView : BaseHolderView {
    override lateinit var titleTextView: JoynTextView
    override lateinit var errorTextView: JoynTextView
    /**
     * Points the base class's background transition at the button, so the button's background must
     * be a TransitionDrawable.
     */
    override val contentContainer: View
        get() = primaryButton

    private val primaryButton: AppCompatButton


    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        ConstraintLayout.inflate(context, R.layout.view_button_holder, this)
        titleTextView = findViewById(R.id.titleTextView)
        primaryButton = findViewById(R.id.primaryButton)
        errorTextView = findViewById(R.id.errorTextView)

        // Any change to the button text, including one made by setContent, undoes a shown error
        // once; the 150 ms reverse matches the error text's 150 ms fade-out.
        primaryButton.addTextChangedListener(object : TitleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                if (shouldReverse) {
                    revertErrorAnimation()
                    (primaryButton.background as TransitionDrawable).reverseTransition(150)
                    shouldReverse = false
                }
            }
        })

        // Missing string attributes read as null and show as empty text. shouldReverse is still
        // false at this point, so setting the button text does not make the watcher revert
        // anything.
        val array = context.obtainStyledAttributes(attrs, R.styleable.ButtonHolderView, 0, 0)
        val titleText = array.getString(R.styleable.ButtonHolderView_bhv_titleText)
        val buttonText = array.getString(R.styleable.ButtonHolderView_bhv_buttonText)
        val errorText = array.getString(R.styleable.ButtonHolderView_bhv_errorText)

        titleTextView.text = titleText
        primaryButton.text = buttonText
        errorTextView.text = errorText

        if (array.hasValue(R.styleable.ButtonHolderView_bhv_titleTextSize)) {
            // hasValue guards the read, so the 15f fallback is never used.
            val size = array.getDimension(R.styleable.ButtonHolderView_bhv_titleTextSize, 15f)
            titleTextView.textSize = size
        }

        if (array.hasValue(R.styleable.ButtonHolderView_bhv_errorTextSize)) {
            val size = array.getDimension(R.styleable.ButtonHolderView_bhv_errorTextSize, 15f)
            errorTextView.textSize = size
        }

        // An unset bhv_isEditable means editable, which shows the button and hides the label.
        setEditable(array.getBoolean(R.styleable.ButtonHolderView_bhv_isEditable, true))

        // The TypedArray has to be recycled once its values are read.
        array.recycle()
    }

    fun setContent(content: String?) {
        // For empty content, an editable row gets a blank label and an empty button, which lets
        // any hint show, while a read-only row shows "-" instead.
        if (content.isNullOrEmpty()) {
            if (isEditableInternal) {
                findViewById<JoynTextView>(R.id.contentTextView).text = ""
            } else {
                findViewById<JoynTextView>(R.id.contentTextView).text = "-"
            }
            primaryButton.text = ""
        } else {
            findViewById<JoynTextView>(R.id.contentTextView).text = content
            primaryButton.text = content
        }
    }

    override fun setEditable(isEditable: Boolean) {
        super.setEditable(isEditable)
        if (isEditable) {
            findViewById<JoynTextView>(R.id.contentTextView).visibility = View.GONE
            primaryButton.visibility = View.VISIBLE
        } else {
            findViewById<JoynTextView>(R.id.contentTextView).visibility = View.VISIBLE
            primaryButton.visibility = View.GONE
        }
    }

    fun setClickListener(clickListener: View.OnClickListener) {
        primaryButton.setOnClickListener(clickListener)
    }

    fun setRightDrawable(@DrawableRes resId: Int) {
        primaryButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0)
    }

    /**
     * Reads the label, not the button. For example, on a read-only row, setContent(null) followed
     * by getContent() returns "-".
     */
    fun getContent(): String {
        return findViewById<JoynTextView>(R.id.contentTextView).text.toString()
    }

    fun setButtonId(buttonId: Int) {
        // The primaryButton field keeps its reference, so the other methods still reach the button
        // after its id changes.
        primaryButton.id = buttonId
    }

    fun setHint() {
        // The hint appears only while the button text is empty, as setContent leaves it for null
        // or empty content.
        primaryButton.hint = context.getString(R.string.press_to_add_barcode)
    }

    fun removeHint() {
        primaryButton.hint = ""
    }
}
