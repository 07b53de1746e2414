/*
 * Swaps screens inside a caller-given container through the held FragmentManager, using replace
 * transactions with an open transition. Each navigation method uses one string both as the
 * fragment tag and, when addToBackStack is true, as the back stack entry name. topFragment depends
 * on that pairing to map the newest entry back to its fragment.
 */
package com.dallaren.joyn.ui.common

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction

import com.dallaren.joyn.data.model.CardModel
import com.dallaren.joyn.ui.partner.MembershipInfoFragment
import com.dallaren.joyn.ui.partner.MembershipInfoManualFragment
import com.dallaren.joyn.ui.partner.PartnerBenefitsFragment

class FragmentNavigator constructor(private val fragmentManager: FragmentManager) {

    fun toPartnerBenefits(frameId: Int, addToBackStack: Boolean = true, args: Bundle? = null) {
        val tag = PartnerBenefitsFragment::class.java.simpleName

        val transaction = fragmentManager.beginTransaction()

        val partnerFrag = PartnerBenefitsFragment()
        // A null args leaves the new fragment without arguments.
        partnerFrag.arguments = args

        transaction.replace(frameId, partnerFrag, tag)

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        if (addToBackStack)
            transaction.addToBackStack(tag)

        transaction.commit()
    }

    fun toMembershipInformation(card: CardModel,
                                frameId: Int,
                                addToBackStack: Boolean = true) {

        val fragment: Fragment
        val tag: String

        // Manual cards open MembershipInfoManualFragment, others MembershipInfoFragment. Both are
        // built from cardId alone.
        if (!card.isManualCard) {
            fragment = MembershipInfoFragment.newInstance(card.cardId)
            tag = "MembershipInfoFragment"
        } else {
            fragment = MembershipInfoManualFragment.newInstance(card.cardId)
            tag = "MembershipInfoManualFragment"
        }

        val transaction = fragmentManager.beginTransaction()
        transaction.replace(frameId, fragment, tag)
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)

        // With addToBackStack false, the replaced fragment is not restored on back, and
        // topFragment keeps reporting the previous entry's fragment.
        if (addToBackStack)
            transaction.addToBackStack(tag)

        transaction.commit()
    }

    val topFragment: Fragment?
        get() {
            // Null with no back stack entries. The lookup works because each back stack entry is
            // named with the tag its fragment was added under.
            if (fragmentManager.backStackEntryCount == 0) return null
            // The newest entry sits at the last index: with 3 entries, index 2.
            val topFragmentTag = fragmentManager.getBackStackEntryAt(fragmentManager.backStackEntryCount - 1).name
            return fragmentManager.findFragmentByTag(topFragmentTag)
        }

}
