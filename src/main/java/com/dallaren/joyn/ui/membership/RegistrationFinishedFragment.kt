/*
 * Confirms a finished registration for the membership whose UUID arrives in the arguments. One
 * button goes back to add more, and the other closes the activity and opens CardActivity for that
 * UUID.
 */
package com.dallaren.joyn.ui.membership

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.dallaren.joyn.R
import com.dallaren.joyn.ui.common.BaseFragment
import com.dallaren.joyn.ui.partner.CardActivity
import com.dallaren.joyn.utils.withArgs
import java.util.UUID

class RegistrationFinishedFragment : BaseFragment(R.layout.fragment_registration_finished) {

    companion object {
        /**
         * The UUID is stored under Intent.EXTRA_UID, where uuid reads it back lazily.
         */
        fun create(uuid: UUID) = RegistrationFinishedFragment().withArgs(Intent.EXTRA_UID to uuid)
    }

    /**
     * If the argument is missing, the cast throws on first access, because a null value cannot be
     * cast to UUID.
     */
    private val uuid by lazy { arguments?.get(Intent.EXTRA_UID) as UUID}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.add_more).setOnClickListener {
            activity?.onBackPressed()
        }
        view.findViewById<Button>(R.id.open_card).setOnClickListener {
            activity?.finish()
            startActivity(CardActivity.create(context!!, uuid))
        }
    }
}
