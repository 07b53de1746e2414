/*
 * Lists benefits in a RecyclerView, optionally preceded by a title row. With a title, init inserts
 * a null placeholder at the start of the caller's list, so adapter positions index mItems directly
 * and only position 0 needs special handling. Each benefit row sizes its image from the
 * RecyclerView's width and a ratio read from the image URL, then loads it with Glide. The row also
 * links its body text and shows a see-more link that opens ExternalUrl.
 */
package com.dallaren.joyn.ui.adapters

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.Benefit
import com.dallaren.joyn.views.JoynTextView

/**
 * View type codes returned by getItemViewType and switched on when creating and binding holders.
 */
private val TYPE_BENEFIT = 1
private val TYPE_TEXT_VIEW = 0

/**
 * init mutates mItems in place, so the caller's list gains the leading null when a title is set.
 * recyclerView is read only for its width.
 */
class BenefitsRecyclerAdapter (
    private val mItems: MutableList<Benefit?>,
    private val recyclerView: RecyclerView,
    private val title: String = ""
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        // a leading null item holds the place of the title row
        if (title.isNotEmpty()) mItems.add(0, null)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TEXT_VIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_title_text_view,
                    parent, false)
                return TextViewHolder(view)
            }
            TYPE_BENEFIT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.benefit_item_image,
                    parent, false)
                BenefitViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.benefit_item_image,
                    parent, false)
                BenefitViewHolder(view)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // An empty title means no placeholder was inserted, so position 0 then holds a real
        // benefit.
        return if (title.isNotEmpty() && position == 0) {
            TYPE_TEXT_VIEW
        } else {
            TYPE_BENEFIT
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val context = viewHolder.itemView.context
        when (viewHolder.itemViewType) {
            TYPE_TEXT_VIEW -> {
                val textViewHolder = viewHolder as TextViewHolder
                textViewHolder.titleTextView.text = title
            }
            TYPE_BENEFIT -> {
                // The placeholder position is routed to the title branch, so benefit is normally
                // non-null here, though the null-aware calls still tolerate a null entry.
                val benefit = mItems[position]
                val viewHolder = viewHolder as BenefitViewHolder

                val imageUrl = benefit?.Url
                if (imageUrl.isNullOrEmpty()) {
                    viewHolder.benefitImageView.visibility = View.GONE
                } else {
                    try {
                        // the image height follows the "ratio" query parameter of the image URL
                        val ratio = Uri.parse(imageUrl).getQueryParameter("ratio").orEmpty()
                        // Measuring with EXACTLY at the RecyclerView's width fixes measuredWidth
                        // to that width before this view has been laid out.
                        viewHolder.benefitImageView.measure(
                            View.MeasureSpec.makeMeasureSpec(
                                this.recyclerView.width,
                                View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

                        // For example, a list 1080 px wide and ratio=1.5 give a height of 1080 /
                        // 1.5 = 720 px.
                        val ratioHeight = viewHolder.benefitImageView.measuredWidth.toDouble() / ratio.toDouble()
                        val imgLayoutParams = viewHolder.benefitImageView.layoutParams
                        imgLayoutParams.height = ratioHeight.toInt()
                        viewHolder.benefitImageView.layoutParams = imgLayoutParams
                    } catch (e: NumberFormatException) {
                        // A missing or non-numeric ratio skips the sizing; the image is still
                        // shown and loaded below.
                    } finally {
                        // Because this runs in finally, the image is made visible and loaded
                        // whether or not sizing succeeded, undoing a GONE left on a recycled
                        // holder.
                        viewHolder.benefitImageView.visibility = View.VISIBLE
                        Glide.with(context)
                            .load(imageUrl)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                            .into(viewHolder.benefitImageView)
                    }

                }
                viewHolder.headerTextView.text = benefit?.HeaderText
                val textView: JoynTextView = viewHolder.bodyTextView
                benefit?.Body?.let {
                    textView.text = it
                    // Linkify must run after the text is set, since it adds link spans to the text
                    // already in the view.
                    Linkify.addLinks(textView, Linkify.ALL)
                    // show see more if external URL is present or remove see more if no external url is present
                    if (benefit.ExternalUrl.isNullOrEmpty()) {
                        // Hiding and clearing the view undoes a see-more link left by the item
                        // this recycled holder showed before.
                        viewHolder.seeMoreTextView.visibility = View.GONE
                        viewHolder.seeMoreTextView.text = ""
                    } else {
                        val underlinedLink = context.resources.getString(R.string.Partner_page_benefits_seeMore)
                        val seeMore = SpannableString(underlinedLink)
                        // The whole label is underlined to mark it as a link.
                        seeMore.setSpan(UnderlineSpan(), 0, seeMore.length,0)
                        viewHolder.seeMoreTextView.visibility = View.VISIBLE
                        viewHolder.seeMoreTextView.text = seeMore
                        viewHolder.seeMoreTextView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                val urlIntent = Intent(Intent.ACTION_VIEW,
                                        Uri.parse(benefit?.ExternalUrl))
                                // With no app able to view the URL, startActivity throws
                                // ActivityNotFoundException, which is shown as a toast instead of
                                // crashing.
                                try {
                                    context.startActivity(urlIntent)
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(context, context.resources.getString(R.string.error_no_appropriate_app), Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }

                }
            }
        }
    }


    override fun getItemCount(): Int {
        // The count includes the title placeholder when one was inserted.
        return mItems.size
    }


    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: JoynTextView = view.findViewById(R.id.titleTextView)
    }

    inner class BenefitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerTextView: JoynTextView = view.findViewById(R.id.headerTextView)
        val bodyTextView: JoynTextView = view.findViewById(R.id.bodyTextView)
        val benefitImageView: ImageView = view.findViewById(R.id.benefitImageView)
        val seeMoreTextView: JoynTextView = view.findViewById(R.id.seeMoreTextView)
    }
}
