/*
 * Robolectric tests that fill in the repair form through its views against an empty database and
 * check the live sum, the toast, whether the screen closed and the rows that come back from the
 * DAO. Saving and loading an existing repair finish asynchronously, so each test waits with
 * waitUntil before it reads the table or the filled form.
 */
package ru.midanor.drive

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.midanor.drive.data.AppDatabase
import ru.midanor.drive.data.Repair

@RunWith(RobolectricTestRunner::class)
class AddRepairActivityTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(AddRepairActivity::class.java, intent).setup().get()

    /**
     * Blocks the test thread for the first emission of the all-repairs flow, which is the current
     * table contents.
     */
    private fun repairs() = runBlocking { db.repairDao().getAllRepairs().first() }

    @Test
    fun newRepairAtDefaultRateShowsSumAndSavesRow() {
        val activity = open()
        val rate = activity.findViewById<EditText>(R.id.etHourlyRate)
        // A new repair starts with the hourly rate already filled in.
        assertEquals("187.5", rate.text.toString())
        activity.pickDate(R.id.etDate, GregorianCalendar(2026, Calendar.MAY, 9).timeInMillis)
        // A comma is accepted as the decimal mark, and the sum updates while typing: 2.5 h × 187.5
        // = 468.75.
        activity.findViewById<EditText>(R.id.etHours).setText("2,5")
        assertEquals("Сумма: 468.75 руб", activity.findViewById<TextView>(R.id.tvCurrentSum).text.toString())

        activity.findViewById<Button>(R.id.btnSave).performClick()
        // Saving closes the screen, so the row is read only after isFinishing turns true.
        waitUntil { activity.isFinishing }
        val repair = repairs().single()
        assertEquals(listOf(2.5, 187.5, 468.75), listOf(repair.hours, repair.hourlyRate, repair.sum))
        assertEquals("09.05.2026", SimpleDateFormat("dd.MM.yyyy").format(repair.date))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ремонт сохранён!"))
    }

    @Test
    fun badNumberSavesNothing() {
        val activity = open()
        // Non-numeric hours give a toast, keep the form open and write no row.
        activity.findViewById<EditText>(R.id.etHours).setText("два")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Введите корректные числа", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertTrue(repairs().isEmpty())
    }

    @Test
    fun editFillsFormAndUpdatesSameRowOrClosesOnUnknownId() {
        // Id 0 lets Room generate the key; the row is 2 h at 200 with a sum of 400 and date 1000.
        runBlocking { db.repairDao().insertRepair(Repair(0, 1_000L, 2.0, 200.0, 400.0)) }
        val id = repairs().single().id
        val activity = open(Intent().putExtra("repair_id", id))
        val hours = activity.findViewById<EditText>(R.id.etHours)
        // The edit form is filled from the database asynchronously, so the test waits until hours
        // shows up.
        waitUntil { hours.text.isNotEmpty() }
        assertEquals("200.0", activity.findViewById<EditText>(R.id.etHourlyRate).text.toString())
        hours.setText("3")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { activity.isFinishing }
        val repair = repairs().single()
        // An edit updates the same row rather than inserting a new one, keeps the original date
        // 1000, and recomputes the sum as 3 × 200 = 600.
        assertEquals(listOf<Any>(id, 1_000L, 600.0), listOf(repair.id, repair.date, repair.sum))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ремонт обновлён!"))

        // Only one row exists, so id + 1 matches nothing and the screen closes with a toast.
        val unknown = open(Intent().putExtra("repair_id", id + 1))
        waitUntil { unknown.isFinishing }
        assertEquals("Запись не найдена", ShadowToast.getTextOfLatestToast())
    }
}
