/*
 * Builds the settings form: an app section with a privacy info row and three text fields for the
 * user's name, nickname and phone number, plus a substation section when RadioServiceManager
 * reports more than one station. loadForm fills the fields from the manager's stored UserDetails,
 * and onPause writes them back and passes the nickname to applySecret, showing any message it
 * returns. The lateinit text rows are assigned only in createComponents, so loadForm and onPause
 * rely on it having run first with a context. Tapping a substation row makes it the manager's
 * active substation and moves the check mark to that row.
 */
package com.allavia.radioapps.ui.fragments

import android.app.AlertDialog
import android.graphics.drawable.Drawable

import com.allavia.radioapps.MainApplication
import com.allavia.radioapps.R
import com.allavia.radioapps.font.FontAwesomeManager
import com.allavia.radioapps.model.StationInfo
import com.allavia.radioapps.model.UserDetails
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.HeaderRow
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.form.RowCore
import com.allavia.radioapps.ui.form.TextFieldRow
import com.allavia.radioapps.ui.general.AppPreferences
import com.allavia.radioapps.ui.general.Messages
import com.allavia.radioapps.ui.style.Style

class SettingsFragment : FormFragment() {

    override fun getTitle(): String {
        return getString(R.string.title_settings)
    }

    internal lateinit var userNameRow: TextFieldRow
    internal lateinit var userNicknameRow: TextFieldRow
    internal lateinit var phoneNumberRow: TextFieldRow

    /**
     * Built on first use and then shared by every substation row; context!! throws if it is first
     * needed while the fragment has no context.
     */
    private val selectedSubstationImage: Drawable by lazy {
        FontAwesomeManager.image(
            context!!,
            getString(R.string.fa_check),
            30,
            RadioServiceManager.shared.barColor
        )
    }

    /**
     * Holds the substation header and station rows that this fragment added, so
     * checkSubstationRows can remove exactly those before it rebuilds the section.
     */
    private var substationRows: ArrayList<RowCore> = ArrayList()
    /**
     * Only whether a value exists under the key matters: any stored string means disabled. If
     * AppPreferences.shared is null, the getter reports true and the setter does nothing.
     */
    internal var crashlyticsEnabled: Boolean
        get() {
            return AppPreferences.shared?.getString(
                MainApplication.disableCrashlyticsKey,
                null
            ) == null
        }
        set(enabled) {
            if (enabled) {
                AppPreferences.shared?.remove(MainApplication.disableCrashlyticsKey)
            }
            else {
                AppPreferences.shared?.setString(MainApplication.disableCrashlyticsKey, "disabled")
            }
        }

    override fun saveForm() {
    }

    override fun onPause() {
        super.onPause()

        val serviceManager = RadioServiceManager.shared
        // With no stored details, a fresh UserDetails is filled and then assigned, so the first
        // save still reaches the manager.
        val userDetails = serviceManager.userDetails ?: UserDetails()
        userDetails.setUserNumber(phoneNumberRow.value)
        userDetails.setUserNickname(userNicknameRow.value)
        userDetails.setUserName(userNameRow.value)
        serviceManager.userDetails = userDetails

        // A null nickname is sent as an empty string; only a non-null result is shown to the user.
        val secret = serviceManager.applySecret(userNicknameRow.value ?: "")
        if (secret != null) {
            Messages.showInfo(secret)
        }

    }

    override fun createComponents() {

        super.setAddButtons(false)

        // Without a context, nothing is added and the lateinit rows stay unassigned.
        val context = context ?: return
        val manager = RadioServiceManager.shared

        val row = HeaderRow(context, getString(R.string.settings_app_section_title))
        addRow(row)

        val privacyRow = LabelRow(context, getString(R.string.settings_privacy_row_title))
        privacyRow.accessoryImage = FontAwesomeManager.image(
            context,
            getString(R.string.fa_info_circle),
            20,
            manager.barColor
        )
        addRow(privacyRow)

        privacyRow.setOnClickListener { showPrivacyMessage() }

        userNameRow = TextFieldRow(context, getString(R.string.settings_user_name_row_title))
        addRow(userNameRow)

        userNicknameRow =
            TextFieldRow(context, getString(R.string.settings_user_nickname_row_title))
        addRow(userNicknameRow)

        phoneNumberRow = TextFieldRow(context, getString(R.string.settings_phone_number_row_title))
        addRow(phoneNumberRow)

        val style = Style(manager)
        style.style(row)
        style.style(privacyRow)
        style.style(userNameRow)
        style.style(userNicknameRow)
        style.style(phoneNumberRow)

        checkSubstationRows()
    }

    private fun checkSubstationRows() {
        val manager = RadioServiceManager.shared
        val context = context ?: return

        // Clearing first keeps repeated calls from duplicating the section; for a single-station
        // setup the old rows are removed and none are added back.
        for (rowCore in substationRows) {
            removeRow(rowCore)
        }
        substationRows = ArrayList()
        if (!manager.hasMultiStation()) {
            return
        }

        val row = HeaderRow(context, context.getString(R.string.settings_substation_section_title))
        addRow(row)

        // The header is tracked with the station rows so that it is removed along with them.
        substationRows.add(row)

        val style = Style(manager)
        style.style(row)

        addSubstations(RadioServiceManager.shared.subStations)
    }

    private fun addSubstations(substations: List<StationInfo>) {
        val context = context ?: return
        val manager = RadioServiceManager.shared
        val style = Style(manager)
        val activeSubstation = manager.activeSubStation
        for (element in substations) {
            // A station with a null name is shown as "Unnamed substation".
            val row = LabelRow(context, element.stationName ?: "Unnamed substation")
            addRow(row)
            style.style(row)
            // Rows are matched on substationId rather than object identity, so a separately built
            // StationInfo with the same id still gets the check mark.
            if (activeSubstation != null && activeSubstation.substationId == element.substationId) {
                row.accessoryImage = selectedSubstationImage
            }

            // The row and element captured here tie each click to its own station.
            row.setOnClickListener {
                RadioServiceManager.shared.activeSubStation = element
                selectStationRow(row)
            }
            substationRows.add(row)
        }
    }

    private fun selectStationRow(row: LabelRow) {
        for (r in substationRows) {
            // The safe cast skips any tracked row that is not a LabelRow, so only label rows lose
            // their accessory.
            val rc = r as? LabelRow
            rc?.accessoryImage = null
        }
        row.accessoryImage = selectedSubstationImage
    }

    private fun showPrivacyMessage() {
        // activity!! throws if the fragment is detached when the row is tapped.
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.settings_privacy_alert_title)
        builder.setMessage(R.string.settings_privacy_alert_message)
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    private fun crashReportingTapped() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.settings_crashlytics_alert_title)
        builder.setMessage(R.string.settings_crashlytics_alert_message)
        builder.setNegativeButton(R.string.cancel, null)
        builder.create().show()
    }

    private fun crashlyticsChanged(isChecked: Boolean) {
        crashlyticsEnabled = isChecked
    }

    override fun loadForm() {
        // If no details are stored, the fields keep their current values; the base loadForm runs
        // only after the fields are filled.
        isEditable = true
        val userDetails = RadioServiceManager.shared.userDetails
        if (userDetails != null) {
            userNicknameRow.value = userDetails.userNickname
            userNameRow.value = userDetails.userName
            phoneNumberRow.value = userDetails.userNumber
        }
        super.loadForm()
    }
}
