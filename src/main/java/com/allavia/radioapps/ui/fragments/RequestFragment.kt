/*
 * Builds a request form, validates what the user typed and sends it as a station request through
 * the shared RadioServiceManager. createComponents adds a settings link, a message field, a switch
 * that shows or hides the track and artist fields, and a submit button, then calls the base class.
 * loadForm clears the text fields. saveForm checks the input, prefixes the station name when there
 * are several stations, and sends the request. The service callback updates the screen only while
 * the fragment is at least STARTED.
 */
package com.allavia.radioapps.ui.fragments

import android.view.View

import androidx.lifecycle.Lifecycle

import com.allavia.radioapps.R
import com.allavia.radioapps.service.BasicRadioService
import com.allavia.radioapps.service.RadioService
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.ButtonRow
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.form.Row
import com.allavia.radioapps.ui.form.SwitchRow
import com.allavia.radioapps.ui.form.TextFieldRow
import com.allavia.radioapps.ui.general.Messages
import com.allavia.radioapps.ui.style.Style

class RequestFragment : FormFragment() {
    /**
     * These rows are set only inside the context block of createComponents, so loadForm and
     * saveForm need that to have run with a non-null context.
     */
    internal lateinit var settingsRow: LabelRow
    internal lateinit var messageRow: TextFieldRow
    internal lateinit var makeRequestSwitchRow: SwitchRow
    internal lateinit var trackRow: TextFieldRow
    internal lateinit var artistRow: TextFieldRow

    override fun getTitle(): String =
        getString(R.string.app_message)

    override fun createComponents() {
        addButtons = false
        isEditable = true
        context?.let { context ->
            settingsRow = LabelRow(context, getString(R.string.title_settings))
            settingsRow.value = getString(R.string.request_set_settings)
            addRow(settingsRow)
            settingsRow.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    showSettings()
                }
            })
            messageRow = TextFieldRow(context, getString(R.string.request_enter_message_row_title))
            messageRow.editView.minLines = 4
            addRow(messageRow)
            makeRequestSwitchRow = SwitchRow(context, getString(R.string.request_switch_row))
            addRow(makeRequestSwitchRow)
            makeRequestSwitchRow.setOnRowChangedListener(object : Row.RowChangedListener<Boolean?> {
                // The value is passed on with !!, so a null from the switch row would throw here.
                override fun rowChanged(value: Boolean?) { switchChanged(value!!) }
            })
            trackRow = TextFieldRow(context, getString(R.string.request_track_row_title))
            addRow(trackRow)
            // Track and artist start hidden and appear only after switchChanged receives true.
            trackRow.visibility = View.GONE
            artistRow= TextFieldRow(context, getString(R.string.request_artist_row_title))
            addRow(artistRow)
            artistRow.visibility = View.GONE
            val button = ButtonRow(context, getString(R.string.request_submit_title))
            addRow(button)
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    saveForm()
                }
            })
            val style = Style(RadioServiceManager.shared)
            style.style(settingsRow)
            style.style(messageRow)
            style.style(makeRequestSwitchRow)
            style.style(trackRow)
            style.style(artistRow)
            style.style(button)
        }
        // The base class is called only after every row has been added and styled.
        super.createComponents()
    }

    private fun switchChanged(value: Boolean) {
        if(value) {
            trackRow.visibility = View.VISIBLE
            artistRow.visibility = View.VISIBLE
        } else {
            trackRow.visibility = View.GONE
            artistRow.visibility = View.GONE
        }
    }

    private fun showSettings() {
        val settings = SettingsFragment()
        push(settings)
    }

    override fun loadForm() {
        super.loadForm()
        // The base load runs first, then the three text fields are emptied; the switch keeps its
        // state.
        artistRow.value = ""
        messageRow.value = ""
        trackRow.value = ""
    }

    override fun saveForm() {
        val makeRequest = makeRequestSwitchRow.value ?: false
        // The trim removes every character up to and including space, so control characters count
        // as blank too.
        var msg = (messageRow.value ?: "").trim { it <= ' ' }
        val track = (trackRow.value ?: "").trim { it <= ' ' }
        val artist = (artistRow.value ?: "").trim { it <= ' ' }
        // With the switch on, only track and artist are required and the message may be empty;
        // with it off, only the message is required. For example, track "  " and artist "Queen"
        // trims to an empty track, so the info message is shown and nothing is sent.
        if(makeRequest) {
            if(track.isEmpty() || artist.isEmpty()) {
                Messages.showInfo(getString(R.string.request_no_artist_track_message))
                return
            }
        } else {
            if(msg.isEmpty()) {
                Messages.showInfo(getString(R.string.request_no_message_message))
                return
            }
        }
        val manager = RadioServiceManager.shared
        // The button is hidden while the request is in flight and shown again by either callback.
        okButton?.visibility = View.INVISIBLE
        // Prefix the message with the active sub-station's name
        if(manager.hasMultiStation())
            // For station "North" and message "hi" this gives "North\nhi"; with no active
            // sub-station it gives "\nhi".
            msg = "${ manager.activeSubStation?.stationName ?: "" }\n${msg}"
        manager.request(artist, track, msg, object : RadioService.Callback {
            override fun ok() {
                // If the reply arrives after the fragment has stopped, nothing is shown, the
                // fields keep their text and the button stays hidden.
                if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    Messages.showInfo(getString(R.string.request_sent_message))
                    okButton?.visibility = View.VISIBLE
                    messageRow.value = ""
                    trackRow.value = ""
                    artistRow.value = ""
                }
            }

            override fun error(error: BasicRadioService.ServiceError) {
                if(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // On error the fields are kept, so the user can send the same request again.
                    Messages.showError(error.message)
                    okButton?.visibility = View.VISIBLE
                }
            }
        })
    }
}
