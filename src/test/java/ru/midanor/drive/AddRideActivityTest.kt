/*
 * Robolectric tests for the ride form: typed values drive the live trip sum and salary, Save
 * writes or updates a row, and bad input is refused. Each test reads the rides table back through
 * the DAO, and it waits with waitUntil for the saves and loads that finish asynchronously.
 */
package ru.midanor.drive

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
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
import ru.midanor.drive.data.Ride

@RunWith(RobolectricTestRunner::class)
class AddRideActivityTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    private fun open(intent: Intent = Intent()) =
        Robolectric.buildActivity(AddRideActivity::class.java, intent).setup().get()

    /**
     * Sets the text of one field, which triggers the form's text listeners just as typing does.
     */
    private fun AddRideActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun rides() = runBlocking { db.rideDao().getAllRides().first() }

    @Test
    fun newRideShowsSumsWhileTypingAndSavesRow() {
        val activity = open()
        // The salary percent starts at 15 when a new ride is created.
        assertEquals("15", activity.etSalaryPercent.text.toString())
        activity.pickDate(R.id.etDate, GregorianCalendar(2026, Calendar.MAY, 9).timeInMillis)
        assertEquals("09.05.2026", activity.etDate.text.toString())
        activity.type(R.id.etFrom, "Москва")
        activity.type(R.id.etTo, "Тверь")
        activity.type(R.id.etDistance, "120")
        activity.type(R.id.etWeight, "20")
        activity.type(R.id.etRate, "3")
        // With the default rate type the trip sum is distance × weight × rate: 120 × 20 × 3 =
        // 7200, and 15% of that is 1080, both shown with two decimals.
        assertEquals("Путевка: 7200.00 руб", activity.findViewById<TextView>(R.id.tvEarnings).text.toString())
        assertEquals("Зарплата (15.0%): 1080.00 руб", activity.findViewById<TextView>(R.id.tvSalary).text.toString())

        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { activity.isFinishing }
        val ride = rides().single()
        // The default spinner position is saved as the rate type per_ton_km.
        assertEquals(listOf("Москва", "Тверь", "per_ton_km"), listOf(ride.fromLocation, ride.toLocation, ride.rateType))
        assertEquals(1080.0, ride.salaryAmount, 0.001)
        assertEquals("09.05.2026", SimpleDateFormat("dd.MM.yyyy").format(ride.date))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Рейс сохранён!"))
    }

    @Test
    fun emptyRouteOrBadNumberSavesNothing() {
        val activity = open()
        activity.type(R.id.etFrom, "Москва")
        activity.type(R.id.etDistance, "120")
        activity.type(R.id.etWeight, "20")
        activity.type(R.id.etRate, "3")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Укажите маршрут (откуда и куда)", ShadowToast.getTextOfLatestToast())

        activity.type(R.id.etTo, "Тверь")
        // Once the route is complete, a blank rate fails the numeric check, so neither click
        // writes a row or closes the screen.
        activity.type(R.id.etRate, "")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Заполните все числовые поля корректно", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertTrue(rides().isEmpty())
    }

    @Test
    fun editFillsFormAndUpdatesSameRowOrClosesOnUnknownId() {
        runBlocking {
            // Stored ride with rate type per_ton, rate 50, 10% salary, earnings 1000 and salary
            // 100.
            db.rideDao().insertRide(Ride(0, 1_000L, "Москва", "Тверь", 120.0, 20.0, "per_ton", 50.0, 1000.0, 10.0, 100.0))
        }
        val id = rides().single().id
        val activity = open(Intent().putExtra("ride_id", id))
        waitUntil { activity.etFrom.text.isNotEmpty() }
        // The stored per_ton rate type selects spinner position 1.
        assertEquals(1, activity.findViewById<Spinner>(R.id.spinnerRateType).selectedItemPosition)
        assertEquals("10.0", activity.etSalaryPercent.text.toString())
        // At position 1 the distance is ignored: the earnings become 30 × 50 = 1500 and 10% of
        // that is 150, while the id and the date 1000 stay the same.
        activity.type(R.id.etWeight, "30")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        waitUntil { activity.isFinishing }
        val ride = rides().single()
        assertEquals(listOf<Any>(id, 1_000L, 1500.0, 150.0), listOf(ride.id, ride.date, ride.earnings, ride.salaryAmount))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Рейс обновлён!"))

        // No ride has this id, so the screen closes with a toast and does not show an empty form.
        val unknown = open(Intent().putExtra("ride_id", id + 1))
        waitUntil { unknown.isFinishing }
        assertEquals("Запись не найдена", ShadowToast.getTextOfLatestToast())
    }
}
