/*
 * Shows the form for adding one membership, taken from the fragment arguments, on top of
 * BaseAddMembershipFragment, whose model, adapters, submit button and disposable it uses. On
 * attach it asks the model for the membership's custom fields and consents. On view creation it
 * sets the basic or partner wording and bolds the asterisk-marked part of the description. It then
 * waits on model.enabledTaC before revealing the submit button and hiding the loading view. When
 * that flag shows the partner terms block, submit is held back until its checkbox is ticked, and
 * the terms link fetches the partner's terms and opens them in WebViewActivity. A failed field
 * request replaces the loading view with a no-internet layout.
 */
package com.dallaren.joyn.ui.membership

import android.app.AlertDialog
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.button.MaterialButton
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.dallaren.joyn.R
import com.dallaren.joyn.data.model.MembershipForRegistration
import com.dallaren.joyn.ui.WebViewActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.utils.withArgs
import com.dallaren.joyn.viewmodel.OnFailureListener
import com.dallaren.joyn.views.JoynTextView
import io.reactivex.Single
import java.util.Locale
import java.util.UUID

class AddMembershipFragment : BaseAddMembershipFragment(R.layout.add_basic_membership) {
    companion object {
        /**
         * Stores the item under the same "AvailableMembership" key that membership reads back.
         */
        fun create(item: MembershipForRegistration) = AddMembershipFragment().withArgs("AvailableMembership" to item)
    }

    /**
     * Read lazily from the arguments on first use; it requires the argument set by create.
     */
    internal val membership: MembershipForRegistration by lazy { arguments?.get("AvailableMembership") as MembershipForRegistration }

    override fun shouldShowOptionLabel(): Boolean = membership.SubscriptionType.isBasic()

    override fun getTitle() = membership.Name

    /**
     * Registration is passed to the model with this membership and the withFields flag given to
     * submit.
     */
    override fun makeApiRequest(withFields: Boolean): Single<UUID> = model.addMembership(membership, withFields)

    override fun isManualSubmition(): Boolean = false

    override fun submit(withFields: Boolean) {
        // The terms block is visible only after enabledTaC emitted true, so only then does the
        // partner checkbox gate submission; otherwise the base class submits directly.
        if (view!!.findViewById<LinearLayout>(R.id.layoutTaCPartnerRegistration).visibility == View.VISIBLE) {

            val isChecked = view!!.findViewById<CheckBox>(R.id.btnCheckTermsConditionsPartnerReg).isChecked
            if (isChecked) {
                super.submit(withFields)
            } else {
                val errorMessage = resources.getString(R.string.partner_terms_and_conditions_error_text)
                // The dialog is not cancellable and OK only closes it; nothing is submitted until
                // the box is ticked and submit runs again.
                AlertDialog.Builder(context)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok) { _, _ ->  }
                    .setCancelable(false)
                    .show()
            }
        } else {
            super.submit(withFields)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Raised above its siblings so the loading overlay covers the form until the enabledTaC
        // observer hides it.
        this.view!!.findViewById<View>(R.id.loading_add_membership).bringToFront()

        // Change label textviews according to the subscription type, basic or partner
        if (membership.SubscriptionType.isBasic()) {
            this.view!!.findViewById<JoynTextView>(R.id.mainDescTextView).text = getString(R.string.provider_manual_type_description)
            this.view!!.findViewById<JoynTextView>(R.id.addCardTextView).text = java.lang.String.format(Locale.ENGLISH, getString(R.string.Add_partner_basic_page_title2_text), getTitle())
            this.view!!.findViewById<JoynTextView>(R.id.basicDescriptionTextView).text = getString(R.string.Add_partner_basic_description2_text)
        } else {
            this.view!!.findViewById<JoynTextView>(R.id.mainDescTextView).text = getString(R.string.provider_partner_type_description)
            this.view!!.findViewById<JoynTextView>(R.id.addCardTextView).text = java.lang.String.format(Locale.ENGLISH, getString(R.string.Add_partner_manually_title), getTitle())
            this.view!!.findViewById<JoynTextView>(R.id.basicDescriptionTextView).text = getString(R.string.Add_partner_manually_desc_not_found)
            // Only partner memberships relabel the submit button.
            btnSubmit.text = getString(R.string.Add_partner_manually_signup_button2)
        }


        // The description resource marks its bold part with a pair of asterisks. For "Join *now*
        // today" the start is 5 and the end is 9. Once the asterisks are removed, "now" sits at 5
        // to 7, so the exclusive span end is endBoldIndex - 1 = 8.
        val middleTxt = this.view!!.findViewById<JoynTextView>(R.id.mainDescTextView).text.toString()
        val startBoldIndex = middleTxt.indexOf("*",0, false)
        val endBoldIndex = middleTxt.indexOf("*", startBoldIndex + 1,false)

        val spannableString: SpannableString
        val textNoAsterics = middleTxt.replace("*","").replace("*","")
        spannableString = SpannableString(textNoAsterics)

        spannableString.setSpan(
            StyleSpan(Typeface.BOLD),
            startBoldIndex,
            endBoldIndex - 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        this.view!!.findViewById<JoynTextView>(R.id.mainDescTextView).text = spannableString

        // Every emission, including null, reveals the submit button and hides the loading overlay;
        // only true or false change the terms block.
        model.enabledTaC.observe(this, Observer<Boolean> {
            if (it == true) {
                this.view!!.findViewById<LinearLayout>(R.id.layoutTaCPartnerRegistration).visibility = View.VISIBLE
                val part1 =
                    resources.getString(R.string.partner_terms_and_conditions_part1)
                val part2 =
                    resources.getString(R.string.partner_terms_and_conditions_part2)
                val completeString = "$part1 $part2"
                val spannable = SpannableString(completeString)

                // part2 follows part1 and a space, so its first match marks where the link starts,
                // and only part2 becomes clickable.
                val start: Int = completeString.indexOf(part2,0,false)
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {

                            // The terms are fetched again on each tap and the request is added to
                            // disposable. The result opens only while the fragment still has a
                            // context, and errors go to ErrorHandler.
                            disposable.add(api.getTermsAndConditionsForPartner(membership.ParterGuid)
                                .applySchedulers()
                                .subscribe({
                                    context?.apply { startActivity(WebViewActivity.create(this, it.Text, it.Description ?: "")) }
                                }) { ErrorHandler.show(it) }
                            )
                    }
                }, start, start + part2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                this.view!!.findViewById<JoynTextView>(R.id.txtAcceptTermsPartnerReg).text = spannable
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                this.view!!.findViewById<JoynTextView>(R.id.txtAcceptTermsPartnerReg).movementMethod = LinkMovementMethod.getInstance()
            } else if (it == false) {
                this.view!!.findViewById<LinearLayout>(R.id.layoutTaCPartnerRegistration).visibility = View.GONE
            }
            btnSubmit.visibility = View.VISIBLE

            this.view!!.findViewById<View>(R.id.loading_add_membership).visibility = View.GONE

        })

        // Attach the adapters to the recycler views
        this.view!!.findViewById<RecyclerView>(R.id.customFields).adapter = adapter
        this.view!!.findViewById<RecyclerView>(R.id.custom_consents).adapter = adapterConsents

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // TODO move somewhere else, lifecycle
        model.customFieldsAndConsentsFor(membership, object : OnFailureListener {
            override fun onFail() {
                // Without a view (left, or not yet created) there is no layout to change.
                val root = view ?: return
                val loadingView = root.findViewById<View>(R.id.loading_add_membership)
                loadingView.visibility = View.INVISIBLE

                val noInternetLayout = root.findViewById<View>(R.id.noInternetHolderLayout)
                noInternetLayout.visibility = View.VISIBLE

                // The no-internet layout offers only a way back out of the screen.
                root.findViewById<MaterialButton>(R.id.goBackButton).setOnClickListener { activity?.onBackPressed() }
            }
        })
    }

}
