/*
 * Wraps a titled drop-down field that switches between an editable spinner and a read-only text
 * copy of its value. The constructor inflates the layout, looks up its child views, applies the
 * title, error and text-size attributes from XML, and then sets the editable state. setSelection
 * moves the spinner and copies the chosen item's label into the text view, which is what
 * getContent reads back. Listeners and adapters are handed straight to the spinner.
 */
package com.dallaren.joyn.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.support.v7.widget.AppCompatSpinner
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Option

class DropDownHolderView : BaseHolderView {
    private lateinit var contentDropDownSpinner: AppCompatSpinner
    private lateinit var contentTextView: JoynTextView
    override lateinit var errorTextView: JoynTextView
    override lateinit var titleTextView: JoynTextView
    override val contentContainer: View
        get() = contentDropDownSpinner

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflation has to happen before the lookups below, and the lookups before setEditable,
        // because a lateinit view throws when it is read before it is assigned.
        inflate(context, R.layout.view_drop_down, this)
        titleTextView = findViewById(R.id.titleTextView)
        contentDropDownSpinner = findViewById(R.id.dropDownSpinner)
        contentTextView = findViewById(R.id.contentTextView)
        errorTextView = findViewById(R.id.errorTextView)

        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.DropDownHolderView, 0, 0)

        val title = typedArray.getString(R.styleable.DropDownHolderView_ddv_titleText)
        val errorText:String? = typedArray.getString(R.styleable.DropDownHolderView_ddv_errorText)

        titleTextView.text = title
        errorTextView.text = errorText

        // Sizes are read in pixels and applied with COMPLEX_UNIT_PX, so a dp or sp value is not
        // scaled twice; when the attribute is absent, the layout's own size stays.
        if (typedArray.hasValue(R.styleable.DropDownHolderView_ddv_titleTextSize)) {
            val textSize =
                typedArray.getDimension(R.styleable.DropDownHolderView_ddv_titleTextSize, 15f)
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        if (typedArray.hasValue(R.styleable.DropDownHolderView_ddv_errorTextSize)) {
            val textSize = typedArray.getDimension(R.styleable.DropDownHolderView_ddv_errorTextSize, 15f)
            errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        }

        // Defaults to editable when the attribute is absent.
        val editable = typedArray.getBoolean(R.styleable.DropDownHolderView_ddv_isEditable, true)
        setEditable(editable)

        typedArray.recycle()
    }

    /**
     * Editable shows the spinner and its arrow and hides the text; read-only does the reverse, so
     * only one form of the value is visible at a time.
     */
    override fun setEditable(isEditable: Boolean) {
        super.setEditable(isEditable)
        if (isEditable) {
            contentTextView.visibility = View.GONE
            val dropDownSpinner: AppCompatSpinner = findViewById(R.id.dropDownSpinner)
            dropDownSpinner.visibility = View.VISIBLE
            val dropDownArrowImageView: ImageView = findViewById(R.id.dropDownArrowImageView)
            dropDownArrowImageView.visibility = View.VISIBLE
        } else {
            contentTextView.visibility = View.VISIBLE
            val dropDownSpinner: AppCompatSpinner = findViewById(R.id.dropDownSpinner)
            dropDownSpinner.visibility = View.GONE
            val dropDownArrowImageView: ImageView = findViewById(R.id.dropDownArrowImageView)
            dropDownArrowImageView.visibility = View.GONE
        }
    }

    fun setContent(content: String) {
        // The literal NotSet is shown as a dash; any other string, including an empty one, is
        // shown as given.
        if (content != "NotSet")
            contentTextView.text = content
        else
            contentTextView.text = "-"
    }

    fun getContent() : String {
        return contentTextView.text.toString()
    }

    fun setOnItemSelectedListener(onItemSelectedListener: AdapterView.OnItemSelectedListener) {
        contentDropDownSpinner.onItemSelectedListener = onItemSelectedListener
    }

    fun setAdapter(adapter: ArrayAdapter<Option>) {
        contentDropDownSpinner.adapter = adapter
    }

    fun setCharAdapter(adapter: ArrayAdapter<CharSequence>) {
        contentDropDownSpinner.adapter = adapter
    }

    /**
     * An Option shows its value and a CharSequence shows its text; any other item type leaves the
     * text view unchanged.
     */
    fun setSelection(index: Int) {
        contentDropDownSpinner.setSelection(index)
        val item: Any? = contentDropDownSpinner.getItemAtPosition(index)
        if (item is Option) {
            setContent(item.value)
        } else if (item is CharSequence) {
            setContent(item.toString())
        }
    }

    /**
     * Returns AdapterView.INVALID_POSITION when the spinner has nothing selected.
     */
    fun getSelection(): Int {
        return contentDropDownSpinner.selectedItemPosition
    }
}
