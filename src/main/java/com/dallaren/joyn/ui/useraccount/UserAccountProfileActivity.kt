/*
 * Shows an editable profile form for the user returned by getUserData and sends the edits back
 * through api. onCreate fills the form with displayUserInfo. The date picker and validate write
 * changes into the held User, and submit sends it with api.updateUser and then closes with
 * RESULT_OK. The email list follows model.userEmails, and each row action goes to the model or to
 * a confirm dialog. Returning from AddEmailActivity fetches the user again, and displayUserInfo
 * fills only empty fields so unsaved edits stay. Every subscription goes into disposable, which is
 * disposed in onDestroy.
 */
package com.dallaren.joyn.ui.useraccount

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import com.dallaren.joyn.R
import com.dallaren.joyn.auth.getUserData
import com.dallaren.joyn.data.model.User
import com.dallaren.joyn.data.model.UserEmail
import com.dallaren.joyn.ui.adapters.UserProfileEmailRecyclerAdapter
import com.dallaren.joyn.ui.common.BaseActivity
import com.dallaren.joyn.utils.ErrorHandler
import com.dallaren.joyn.utils.ValidationHandler
import com.dallaren.joyn.utils.applySchedulers
import com.dallaren.joyn.viewmodel.UserAccountProfileViewModel
import com.tsongkha.spinnerdatepicker.DatePicker
import com.tsongkha.spinnerdatepicker.DatePickerDialog
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder
import kotlinx.android.synthetic.main.activity_user_account_profile.*
import java.util.Calendar

class UserAccountProfileActivity : BaseActivity() {

    private lateinit var model: UserAccountProfileViewModel
    /**
     * Null until displayUserInfo first runs. After that it is the copy being edited: onDateSet
     * writes BirthDate into it at once, and validate writes the text fields.
     */
    private var user: User? = null

    companion object {
        /**
         * Passed to startActivityForResult for AddEmailActivity and matched again in
         * onActivityResult.
         */
        private const val REQUEST_ADD_EMAIL = 20001
    }

    /**
     * Up (home) leaves with RESULT_CANCELED, so unsaved edits are dropped. Every item makes this
     * return true, including those passed to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showDatePicker() {
        val today = Calendar.getInstance()
        val calDefault = Calendar.getInstance()

        // Opens the picker on the stored birth date if there is one, otherwise on 1 January 1980.
        user?.BirthDate?.apply { calDefault.time = this } ?: run {

            calDefault.set(Calendar.YEAR, 1980)
            // Calendar months start at zero, so 0 is January.
            calDefault.set(Calendar.MONTH, 0)
            calDefault.set(Calendar.DAY_OF_MONTH, 1)
        }

        // today holds the current date and is passed as maxDate, so no date after today can be
        // chosen.
        val dialog = SpinnerDatePickerDialogBuilder()
            .context(this@UserAccountProfileActivity)
            .callback(object : DatePickerDialog.OnDateSetListener {
                // monthOfYear is zero-based like Calendar, so it is passed unchanged. The date
                // goes into user straight away, without waiting for validate.
                override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                    val cal = Calendar.getInstance()
                    cal.set(year, monthOfYear, dayOfMonth)
                    user?.BirthDate = cal.time
                    dateButtonHolderView.setContent(model.dateFormatter.format(cal.time))
                }
            })
            .spinnerTheme(R.style.NumberPickerStyle)
            .maxDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            .defaultDate(
                calDefault.get(Calendar.YEAR),
                calDefault.get(Calendar.MONTH),
                calDefault.get(Calendar.DAY_OF_MONTH)
            )
            .build()

        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_user_account_profile)

        // The asterisk marks the two fields that validate requires to be non-blank.
        firstNameTextHolderView.setTitle("${firstNameTextHolderView.getTitle()} *")
        lastNameTextHolderView.setTitle("${lastNameTextHolderView.getTitle()} *")

        model = ViewModelProviders.of(this).get(UserAccountProfileViewModel::class.java)

        dateButtonHolderView.setClickListener(View.OnClickListener { showDatePicker() })
        dateButtonHolderView.setRightDrawable(R.drawable.ic_triangle)

        // submit runs only after validate has copied the form into user. A failed check only shows
        // a toast.
        btnSubmit.setOnClickListener {
            if (validate()) submit()
            else Toast.makeText(this, resources.getString(R.string.validation_error), Toast.LENGTH_LONG).show()
        }


        // Each new list replaces the adapter through displayEmails.
        model.userEmails.observe(this, Observer<List<UserEmail>> {
            displayEmails(it)
        })

        displayUserInfo(getUserData(applicationContext)!!)

        firstNameTextHolderView.addTextWatcher(ValidationHandler.TextHolderWatcherRange(firstNameTextHolderView, applicationContext))
        lastNameTextHolderView.addTextWatcher(ValidationHandler.TextHolderWatcherRange(lastNameTextHolderView, applicationContext))
        addressTextHolderView.addTextWatcher(ValidationHandler.TextHolderWatcherMaxLength(addressTextHolderView, applicationContext, null))
        // Limits the zip code to 10 characters. Address and city pass null instead of a number.
        zipCodeTextHolderView.addTextWatcher(ValidationHandler.TextHolderWatcherMaxLength(zipCodeTextHolderView, applicationContext, 10))
        cityTextHolderView.addTextWatcher(ValidationHandler.TextHolderWatcherMaxLength(cityTextHolderView, applicationContext, null))
    }

    override fun onDestroy() {
        // Disposing here stops pending api callbacks from touching the views or calling finish
        // after the activity is destroyed.
        if (!disposable.isDisposed) {
            disposable.dispose()
        }
        super.onDestroy()
    }

    /**
     * True only when both names are non-blank and none of the five fields reports an error. On
     * false, user keeps its old values.
     */
    private fun validate(): Boolean {
        if (firstNameTextHolderView.getContent().isNotBlank() && !firstNameTextHolderView.hasError()
            && lastNameTextHolderView.getContent().isNotBlank() && !lastNameTextHolderView.hasError()
            && !addressTextHolderView.hasError() && !zipCodeTextHolderView.hasError()
            && !cityTextHolderView.hasError()
        ) {

            // user was set by displayUserInfo during onCreate. All five fields are copied
            // together, only after every check has passed.
            user!!.FirstName = firstNameTextHolderView.getContent()
            user!!.LastName = lastNameTextHolderView.getContent()
            user!!.StreetAddress = addressTextHolderView.getContent()
            user!!.City = cityTextHolderView.getContent()
            user!!.ZipCode = zipCodeTextHolderView.getContent()

            return true
        }

        return false
    }

    private fun submit() {
        // The dialog cannot be cancelled, so the user waits until the request succeeds or fails.
        val progressDialog = ProgressDialog(this)
        progressDialog.show()
        progressDialog.setCancelable(false)
        // Disabled to stop a second update while one is running. Only the error path turns it back
        // on.
        btnSubmit.isEnabled = false

        user?.let {
            // updateUser only signals completion, so toSingle turns it into a Single that getUser
            // can follow. A failure in either call reaches the error handler, and the fetched user
            // is not used.
            disposable.add(
                api.updateUser(it).toSingle { true }.flatMap { api.getUser() }.applySchedulers().subscribe(
                    {
                        // On success the caller gets RESULT_OK. The toast uses applicationContext
                        // because the activity is already finishing.
                        progressDialog.dismiss()
                        setResult(Activity.RESULT_OK)
                        finish()
                        Toast.makeText(applicationContext, resources.getString(R.string.Generic_updated), Toast.LENGTH_SHORT).show()
                    },
                    {
                        progressDialog.dismiss()
                        btnSubmit.isEnabled = true
                        ErrorHandler.show(it)
                    }
                )
            )
        }
    }

    /**
     * Replaces the held user with the given one, carrying over a birth date picked earlier.
     */
    private fun displayUserInfo(user: User) {
        // A birth date already picked survives the refresh too, as its button still shows it.
        this.user?.BirthDate?.let { user.BirthDate = it }
        this.user = user

        // Fields the user has already typed in are not overwritten by a refresh.
        if (firstNameTextHolderView.getContent().isEmpty()) {
            user.FirstName?.let {
                firstNameTextHolderView.setContent(it)
            }
        }

        if (lastNameTextHolderView.getContent().isEmpty()) {
            user.LastName?.let {
                lastNameTextHolderView.setContent(it)
            }
        }

        user.LocalMsisdn?.let {
            if (it.isNotBlank()) {
                // Built from two fields, for example CountryCode 46 and LocalMsisdn "701234567"
                // give "+46 701234567". Unlike the other fields it is rewritten on every call.
                val number = "+${user.CountryCode} ${user.LocalMsisdn}"
                phoneTextHolderView.setContent(number)
            }
        }

        if (addressTextHolderView.getContent().isEmpty()) {
            user.StreetAddress?.let {
                addressTextHolderView.setContent(it)
            }
        }

        if (zipCodeTextHolderView.getContent().isEmpty()) {
            user.ZipCode?.let {
                zipCodeTextHolderView.setContent(it)
            }
        }

        if (cityTextHolderView.getContent().isEmpty()) {
            user.City?.let {
                cityTextHolderView.setContent(it)
            }
        }

        if (dateButtonHolderView.getContent().isEmpty()) {
            user.BirthDate?.let {
                dateButtonHolderView.setContent(model.dateFormatter.format(it))
            }
        }
    }

    /**
     * Asks before deleting. Only the positive button calls model.deleteEmail, and cancelling does
     * nothing.
     */
    private fun deleteEmailDialog(email: UserEmail) {
        val builder = AlertDialog.Builder(this@UserAccountProfileActivity)
        builder.setMessage(getString(R.string.Profile_data_delete_email_title_text))
        builder.setCancelable(true)

        builder.setPositiveButton(getString(R.string.Generic_yes)) { _, _ ->
            model.deleteEmail(email)
        }

        builder.setNegativeButton(getString(R.string.Generic_cancel)) { dialog, _ -> dialog.cancel() }

        val alert = builder.create()
        alert.show()
    }

    /**
     * A null list is ignored, so the list shown before stays on screen.
     */
    private fun displayEmails(emails: List<UserEmail>?) {
        if (emails == null) {
            return
        }

        val callback = object : UserProfileEmailRecyclerAdapter.UserProfileEmailRecyclerAdapterCallback {
            override fun onResendEmailClicked(item: UserEmail) {
                model.resendEmail(item)
            }

            override fun onOtherEmailClicked(item: UserEmail) {
                model.setPrimaryEmail(item)
            }

            override fun onDeleteEmailClicked(item: UserEmail) {
                deleteEmailDialog(item)
            }

            override fun onAddEmailClicked() {
                startActivityForResult(Intent(applicationContext, AddEmailActivity::class.java), REQUEST_ADD_EMAIL)
            }
        }

        // A new adapter is made for each list, holding the callback that routes row actions.
        emailList.adapter = UserProfileEmailRecyclerAdapter(emails, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After an email is added, the user is fetched again and passed to displayUserInfo, which
        // fills only empty fields.
        if (requestCode == REQUEST_ADD_EMAIL && resultCode == Activity.RESULT_OK) {
            disposable.add(
                api.getUser().applySchedulers().subscribe(
                    { displayUserInfo(it) },
                    { ErrorHandler.show(it) }
                )
            )
        }
    }
}
