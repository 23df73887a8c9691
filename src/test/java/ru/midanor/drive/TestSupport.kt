/*
 * Helpers shared by the Robolectric tests: a database reset that runs before each test, a polling
 * wait for work that posts back to the main looper, and a way to pick a date through a field's
 * picker dialog.
 */
package ru.midanor.drive

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import java.util.Calendar
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.midanor.drive.data.AppDatabase

/** Drops the singleton of an earlier test, whose application and files are gone. */
fun freshDatabase(): AppDatabase {
    // Uses reflection to clear the private companion field, which lives as a static field on
    // AppDatabase, so the next getInstance builds a new database; renaming the field breaks this.
    AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return AppDatabase.getInstance(RuntimeEnvironment.getApplication())
}

/** Runs the main looper until work done on Dispatchers.IO has posted its result. */
fun waitUntil(condition: () -> Boolean) {
    // Polls up to 500 times with 10 ms sleeps, about 5 s in all, before it fails.
    repeat(500) {
        // Idles first, so results already posted are handled before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Clicks a date field and picks the day of [date] in the picker that opens. */
fun Activity.pickDate(field: Int, date: Long) {
    findViewById<EditText>(field).performClick()
    val picked = Calendar.getInstance().apply { timeInMillis = date }
    // Relies on the click having opened a DatePickerDialog as the latest dialog; anything else
    // makes the cast fail.
    val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
    dialog.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH))
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs the callbacks posted by the OK click, so the field shows the date before the caller
    // checks it.
    shadowOf(Looper.getMainLooper()).idle()
}
