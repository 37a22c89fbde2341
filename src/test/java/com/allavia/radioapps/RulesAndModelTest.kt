/*
 * Checks the messages of the form rules, that a form's Save button follows the validity of its
 * rows, MainApplication's font-scale cap, the caching of station data in saved.json, and the
 * UserDetails setters. NameForm is a minimal editable form with one text row, used only by the
 * Save test.
 */
package com.allavia.radioapps

import android.content.res.Configuration
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import com.allavia.radioapps.model.StationData
import com.allavia.radioapps.model.UserDetails
import com.allavia.radioapps.ui.form.FormFragment
import com.allavia.radioapps.ui.form.MaximumRule
import com.allavia.radioapps.ui.form.MinimumRule
import com.allavia.radioapps.ui.form.NotNullableRule
import com.allavia.radioapps.ui.form.TextFieldRow

/** A form with one checked field and the Save button. */
class NameForm : FormFragment() {
    lateinit var row: TextFieldRow

    override fun createComponents() {
        isEditable = true
        row = TextFieldRow(requireContext(), "Name")
        row.rules.add(NotNullableRule())
        // A String bound: the test shows that "a" is rejected and "c" accepted, so the value is
        // compared by order, not by length.
        row.rules.add(MinimumRule("b"))
        addRow(row)
    }

    override fun saveForm() {
    }
}

@RunWith(RobolectricTestRunner::class)
class RulesAndModelTest {
    @Test
    fun rulesReportTheirOwnMessages() {
        assertEquals("The value must be at least 1.", MinimumRule(1).validate(0))
        assertNull(MinimumRule(1).validate(1))
        assertEquals("The value must be at most 10.", MaximumRule(10).validate(11))
        assertNull(MaximumRule(10).validate(10))
        // MaximumRule lets null through; among these rules, only NotNullableRule rejects it.
        assertNull(MaximumRule(10).validate(null))
        assertEquals("This is a mandatory field!", NotNullableRule<String>().validate(null))
        assertNull(NotNullableRule<String>().validate(""))
    }

    @Test
    fun saveIsEnabledOnlyWhileEveryRowIsValid() {
        val activity = TestHost.startActivity()
        val form = NameForm()
        activity.push(form)
        // Runs the main looper so the pushed page's view and rows exist before they are read.
        TestHost.idle()
        val save = TestHost.rows<Button>(form).first { it.text == "Save" }
        form.row.editView.setText("a")
        assertFalse(form.row.valid())
        // Save turns off straight after the edit, with no looper run, so validation happens as the
        // text changes.
        assertFalse(save.isEnabled)
        form.row.editView.setText("c")
        assertTrue(form.row.valid())
        assertTrue(save.isEnabled)
    }

    @Test
    fun fontScaleIsCappedAtOne() {
        val app = TestHost.app as MainApplication
        // A copy of the app's configuration; adjustFontScale changes the object it is given.
        val large = Configuration(app.resources.configuration).apply { fontScale = 1.3f }
        app.adjustFontScale(large)
        assertEquals(1.0f, large.fontScale)
        // Once the cap is applied, text is scaled like other density-independent sizes.
        assertEquals(app.resources.displayMetrics.density, app.resources.displayMetrics.scaledDensity)
        val small = Configuration(app.resources.configuration).apply { fontScale = 0.8f }
        app.adjustFontScale(small)
        assertEquals(0.8f, small.fontScale)
    }

    @Test
    fun stationDataIsCachedAndReadBack() {
        val app = TestHost.app
        assertNull(StationData.loadSaved(app, StationData::class.java))
        // Loading the bundled "data" also writes saved.json to filesDir, which loadSaved then
        // reads back.
        assertEquals("1", StationData.load(app, "data")!!.stationNumber)
        assertTrue(File(app.filesDir, "saved.json").isFile)
        assertEquals("Sample Radio", StationData.loadSaved(app, StationData::class.java)!!.streams.single().stationName)
        // A name with no bundled data gives null rather than an exception.
        assertNull(StationData.load(app, "missing"))
    }

    @Test
    fun userDetailsIgnoreNullAndNeedNameAndNumber() {
        val user = UserDetails()
        user.setUserName("Sam")
        // A null name leaves the earlier one in place.
        user.setUserName(null)
        assertEquals("Sam", user.getUserName())
        // A name alone is not enough; isDefined needs the number too.
        assertFalse(user.isDefined)
        user.setUserNumber("0123")
        assertTrue(user.isDefined)
    }
}
