/*
 * Shows a titled field whose content appears either as read-only text or as an editable field,
 * with a separate error line. The constructor inflates the layout, finds the child views, hooks a
 * watcher that clears error styling when the user types, and then applies any XML attributes.
 * setEditable picks which of the two content views is visible. setContent writes the same text to
 * both content views, so switching modes keeps the value. getContent reads back from the edit
 * field.
 */
package com.dallaren.joyn.views

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText

import com.dallaren.joyn.R

/**
 * This a generic view for showing and loading information,
 * see view_main_input_layout.xml
 * It can be disabled or enabled, if disabled, the content text will show up
 * if enabled, the content Edittext will show up
 */
class TitleTextHolderView : BaseHolderView, HolderView {

    /**
     * Points at the edit field even while the read-only text view is the one shown.
     */
    override val contentContainer: View
        get() {
            return contentEditText
        }

    override lateinit var titleTextView: JoynTextView

    private lateinit var contentTextView: JoynTextView

    override lateinit var errorTextView: JoynTextView

    private lateinit var contentEditText: EditText

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        inflate(context, R.layout.view_main_input_layout, this)

        titleTextView = findViewById(R.id.titleTextView)
        contentTextView = findViewById(R.id.contentTextView)
        errorTextView = findViewById(R.id.errorTextView)
        contentEditText = findViewById(R.id.contentEditText)

        contentEditText.addTextChangedListener(
            object : TitleTextWatcher() {
                override fun afterTextChanged(s: Editable?) {
                    // shouldReverse makes the reset run once per error: the first edit reverses
                    // the error animation and the background, and the flag is then cleared so
                    // later keystrokes leave them alone.
                    if (shouldReverse) {
                        revertErrorAnimation()
                        (contentEditText.background as TransitionDrawable).reverseTransition(
                            150
                        )
                        shouldReverse = false
                    }
                }
            }
        )

        // A view built in code with no attributes skips the styling below, so setEditable is not
        // called here.
        if(attrs == null) return

        val attributes =
            context.obtainStyledAttributes(
                attrs,
                R.styleable.TitleTextHolderView,
                0,
                0
            )

        val title: String? = attributes.getString(R.styleable.TitleTextHolderView_tth_titleText)
        val content: String? = attributes.getString(R.styleable.TitleTextHolderView_tth_contentText)
        val error: String? = attributes.getString(R.styleable.TitleTextHolderView_tth_errorText)

        titleTextView.text = title
        contentTextView.text = content
        errorTextView.text = error

        if (attributes.hasValue(R.styleable.TitleTextHolderView_tth_titleTextSize)) {
            // getDimension returns pixels, hence COMPLEX_UNIT_PX. Sizes are only set when the
            // attribute is present, so the layout's own sizes otherwise stay.
            val textSize = attributes.getDimension(R.styleable.TitleTextHolderView_tth_titleTextSize, 15F)
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        if (attributes.hasValue(R.styleable.TitleTextHolderView_tth_contentSize)) {
            val textSize = attributes.getDimension(R.styleable.TitleTextHolderView_tth_contentSize, 15F)
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        if (attributes.hasValue(R.styleable.TitleTextHolderView_tth_errorTextSize)) {
            val textSize = attributes.getDimension(R.styleable.TitleTextHolderView_tth_errorTextSize, 15F)
            errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // When the attribute is absent the view defaults to editable.
        val editable = attributes.getBoolean(R.styleable.TitleTextHolderView_tth_isEditable, true)
        setEditable(editable)

        // Must come after every read from attributes.
        attributes.recycle()
    }

    fun addTextWatcher(textWatcher: TextWatcher) {
        contentEditText.addTextChangedListener(textWatcher)
    }

    fun setContent(content: String) {

        // Read-only mode shows "-" in place of an empty value, while edit mode leaves it empty so
        // the user starts typing in a blank field.
        if (TextUtils.isEmpty(content)) {

            if (!isEditableInternal) {
                contentTextView.text = "-"
                contentEditText.setText("-")
            } else {
                contentTextView.text = ""
                contentEditText.setText("")
            }
        } else {
            contentTextView.text = content
            contentEditText.setText(content)
        }
    }

    fun getContent() : String {
        // Blank input such as "   " becomes "-" when read-only or "" when editable; other input is
        // trimmed, so "  ab " returns "ab".
        return if(contentEditText.text.toString().isBlank()) {
            if(!isEditableInternal) "-" else ""
        } else contentEditText.text.toString().trim()
    }

    fun setOnFocusChangedListener(onFocusChangeListener: View.OnFocusChangeListener) {
        contentEditText.onFocusChangeListener = onFocusChangeListener
    }

    fun hasError(): Boolean {
        // Reports an error by the error line's visibility, not by whether it has text.
        return errorTextView.visibility == View.VISIBLE
    }

    val error: String
        get() = errorTextView.text.toString()

    fun getTitle(): String {
        return titleTextView.text.toString()
    }

    fun getEditText(): AppCompatEditText {
        // Throws if the layout's contentEditText is not an AppCompatEditText.
        return contentEditText as AppCompatEditText
    }

    fun setInputType(inputType: Int) {
        contentEditText.inputType = inputType
    }

    override fun setEditable(isEditable: Boolean) {
        // The base state is updated first, so isEditableInternal matches before setContent or
        // getContent read it.
        super.setEditable(isEditable)
        if (isEditable) {
            contentTextView.visibility = View.GONE
            contentEditText.visibility = View.VISIBLE
        } else {
            contentTextView.visibility = View.VISIBLE
            contentEditText.visibility = View.GONE
        }
    }
}
