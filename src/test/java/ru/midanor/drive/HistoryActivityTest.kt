/*
 * Robolectric tests of the history screen over rows placed around local day and month boundaries.
 * They check which rows each date range takes in, the totals and their order, which preset button
 * is highlighted, the edit buttons, and PDF export. PDF output is read back as text because the
 * PdfDocument shadow writes each drawText call as one line. Loading is asynchronous, so the checks
 * wait on the general total label first.
 */
package ru.midanor.drive

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.midanor.drive.data.AppDatabase
import ru.midanor.drive.data.Repair
import ru.midanor.drive.data.Ride

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private lateinit var db: AppDatabase
    /**
     * A fixed 24 h in milliseconds, added to local midnight to reach the edges of the day.
     */
    private val day = 86_400_000L
    /**
     * Local midnight today. The boundary values below are all fixed when the test class is
     * created.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    private val startOfToday = today.timeInMillis
    /**
     * Midnight on the first day of the current month.
     */
    private val startOfMonth = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
    /**
     * Midnight on the last day of the previous month.
     */
    private val startOfLastMonthDay = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    private fun addRide(date: Long, salary: Double, to: String = "Тверь") = runBlocking {
        // The salary goes into salaryAmount and ten times that into earnings; the history totals
        // show the salary.
        db.rideDao().insertRide(Ride(0, date, "Москва", to, 1.0, 1.0, "per_hour", 1.0, salary * 10, 10.0, salary))
    }

    private fun addRepair(date: Long, hours: Double) = runBlocking {
        // A repair's sum is hours × 100.
        db.repairDao().insertRepair(Repair(0, date, hours, 100.0, hours * 100))
    }

    private fun HistoryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Polls the main looper until the general total shows the expected value, which proves that
     * loading has finished.
     */
    private fun HistoryActivity.waitForTotal(total: String) = waitUntil { text(R.id.tvTotalGeneral) == "Итого: $total руб" }

    private fun HistoryActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.recyclerView)
        // The RecyclerView gets no real layout pass in these tests, so measuring and laying it out
        // at 1000×5000 forces it to bind the rows that are read back as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A preset counts as active when its background is the blue_dark colour; the result lists
     * [today, month].
     */
    private fun HistoryActivity.activePreset() = listOf(R.id.btnToday, R.id.btnMonth).map {
        (findViewById<Button>(it).background as ColorDrawable).color == getColor(R.color.blue_dark)
    }

    @Test
    fun todayListsWholeDayNewestFirstWithTotalsAndEditButtons() {
        // Rides at 1 ms before midnight and at midnight, and repairs at 1 ms before the next
        // midnight and at it: only the two in the middle fall in Today, the default preset, giving
        // 100 + 200 = 300.
        addRide(startOfToday - 1, 1000.0)
        addRide(startOfToday, 100.0)
        addRepair(startOfToday + day - 1, 2.0)
        addRepair(startOfToday + day, 5.0)
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        activity.waitForTotal("300.00")
        assertEquals("Рейсы: 100.00 руб", activity.text(R.id.tvTotalRides))
        assertEquals("Ремонты: 200.00 руб", activity.text(R.id.tvTotalRepairs))
        assertEquals(listOf(true, false), activity.activePreset())

        val rows = activity.rows()
        // Rides and repairs are mixed newest first, so the late repair comes before the midnight
        // ride.
        assertEquals(listOf("Ремонт", "Рейс"), rows.map { it.text(R.id.tvType) })
        assertEquals(listOf("Ремонт (2.0 ч)", "Москва → Тверь"), rows.map { it.text(R.id.tvDescription) })
        assertEquals(listOf("200.00 руб", "100.00 руб"), rows.map { it.text(R.id.tvSum) })

        // Each edit button opens the matching form with that row's id: the repair is id 1, and the
        // visible ride is id 2 because it was inserted second.
        val opened = rows.map { row ->
            row.findViewById<Button>(R.id.btnEdit).performClick()
            shadowOf(activity).nextStartedActivity
        }
        assertEquals(AddRepairActivity::class.java.name, opened[0].component!!.className)
        assertEquals(1, opened[0].getIntExtra("repair_id", 0))
        assertEquals(AddRideActivity::class.java.name, opened[1].component!!.className)
        assertEquals(2, opened[1].getIntExtra("ride_id", 0))
    }

    @Test
    fun monthPresetAndCustomRangeFromPickers() {
        // The month preset leaves out the ride on the last day of the previous month, so the total
        // is 100 + 1 h × 100 = 200.
        addRide(startOfLastMonthDay, 7.0, "Клин")
        addRide(startOfMonth, 100.0)
        addRepair(startOfToday + day - 1, 1.0)
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnMonth).performClick()
        activity.waitForTotal("200.00")
        assertEquals(listOf(false, true), activity.activePreset())

        // A custom range whose from and to are the same day takes in a ride at that day's
        // midnight, and choosing it clears both preset highlights.
        activity.pickDate(R.id.etDateFrom, startOfLastMonthDay)
        activity.pickDate(R.id.etDateTo, startOfLastMonthDay)
        activity.findViewById<Button>(R.id.btnShow).performClick()
        activity.waitForTotal("7.00")
        assertEquals(listOf("Москва → Клин"), activity.rows().map { it.text(R.id.tvDescription) })
        assertEquals(listOf(false, false), activity.activePreset())
    }

    @Test
    fun exportWritesPagesAndTotalsAndSharesThePdf() {
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // With no rows the total reads 0.00 and export is refused with a toast.
        activity.waitForTotal("0.00")
        activity.findViewById<Button>(R.id.btnExportPDF).performClick()
        assertEquals("Нет данных для экспорта", ShadowToast.getTextOfLatestToast())

        // 40 rides at 10 each make 400, and a 1.5 h repair adds 150, for 550. Pressing Today
        // reloads the list with them.
        for (i in 1..40) addRide(startOfToday + i, 10.0)
        addRepair(startOfToday, 1.5)
        activity.findViewById<Button>(R.id.btnToday).performClick()
        activity.waitForTotal("550.00")
        // Clicks export, waits for the asynchronous write to start an activity, and unwraps the
        // chooser to get the intent inside it.
        val export = {
            activity.findViewById<Button>(R.id.btnExportPDF).performClick()
            waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }

        val send = export()
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is shared through the app's FileProvider authority under the cache path, so it
        // can be read back from cacheDir.
        assertEquals("ru.midanor.drive.fileprovider", uri.authority)
        assertEquals("cache", uri.pathSegments[0])
        val lines = File(activity.cacheDir, uri.lastPathSegment!!).readLines()
        // Page 1 opens with the title and the four column headers, and each row then takes four
        // lines.
        assertEquals(listOf("--- page 1", "История операций", "Дата", "Тип", "Описание", "Сумма"), lines.take(6))
        val page2 = lines.indexOf("--- page 2")
        // Page 1 holds the 6 header lines plus 34 rows of 4 lines. Page 2 starts with a
        // continuation line and holds the other 41 − 34 = 7 rows, followed by the 3 total lines.
        assertEquals(6 + 34 * 4, page2)
        assertEquals("Продолжение...", lines[page2 + 1])
        assertEquals(
            listOf("Итого (общая сумма): 550.00 руб", "  Рейсы: 400.00 руб", "  Ремонты: 150.00 руб"),
            lines.takeLast(3)
        )
        assertEquals(page2 + 2 + 7 * 4 + 3, lines.size)

        // Without an app for viewing PDFs the export sends the file with ACTION_SEND. Once an
        // activity handles ACTION_VIEW for application/pdf, it opens the file with ACTION_VIEW
        // instead, still inside a chooser.
        val viewer = ComponentName("pdf.viewer", "pdf.viewer.ViewActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        val view = export()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
    }
}
