/*
 * Robolectric test of the calculator screen: one set of inputs is run through every rate type, and
 * then a custom salary percent and a bad number are tried.
 */
package ru.midanor.drive

import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {
    @Test
    fun eachRateTypeGivesTripSumAndSalaryWithFifteenPercentWhenBlank() {
        val activity = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etDistance).setText("100")
        activity.findViewById<EditText>(R.id.etWeight).setText("10")
        activity.findViewById<EditText>(R.id.etRate).setText("2,5")
        val result = activity.findViewById<TextView>(R.id.tvResult)
        // Inputs are 100 km, 10 t and a rate of 2.5 entered with a comma. Position 0 gives 100 ×
        // 10 × 2.5 = 2500, position 1 gives 10 × 2.5 = 25, and position 2 gives 2.5 on its own. A
        // blank percent counts as 15%, so 0.375 is shown rounded to 0.38, and trailing zeros are
        // dropped.
        val expected = listOf(
            "Путевка: 2500 руб\nЗарплата (15%): 375 руб",
            "Путевка: 25 руб\nЗарплата (15%): 3.75 руб",
            "Путевка: 2.5 руб\nЗарплата (15%): 0.38 руб"
        )
        expected.forEachIndexed { position, text ->
            activity.findViewById<Spinner>(R.id.spinnerRateType).setSelection(position)
            activity.findViewById<Button>(R.id.btnCalculate).performClick()
            assertEquals(text, result.text.toString())
        }

        activity.findViewById<EditText>(R.id.etSalaryPercent).setText("20")
        activity.findViewById<Button>(R.id.btnCalculate).performClick()
        // 20% of 2.5 gives 0.5.
        assertEquals("Путевка: 2.5 руб\nЗарплата (20%): 0.5 руб", result.text.toString())

        activity.findViewById<EditText>(R.id.etWeight).setText("десять")
        activity.findViewById<Button>(R.id.btnCalculate).performClick()
        // Here bad input replaces the result text instead of showing a toast.
        assertEquals("Введите корректные числа", result.text.toString())
    }
}
