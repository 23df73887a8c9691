/*
 * Computes a haul payment and the driver's share from distance, weight, rate and a salary
 * percentage, all typed as text. onCreate finds the views, fills the rate-type spinner with three
 * units and sets a click handler. That handler parses the fields, picks a formula by spinner
 * position, applies the percentage and writes both sums to tvResult. Nothing is kept between
 * clicks: each press reads the fields afresh.
 */
package ru.midanor.drive

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DecimalFormat

class CalculatorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)

        val etDistance = findViewById<EditText>(R.id.etDistance)
        val etWeight = findViewById<EditText>(R.id.etWeight)
        val spinnerRate = findViewById<Spinner>(R.id.spinnerRateType)
        val etRate = findViewById<EditText>(R.id.etRate)
        val etSalaryPercent = findViewById<EditText>(R.id.etSalaryPercent)
        val btnCalculate = findViewById<Button>(R.id.btnCalculate)
        val tvResult = findViewById<TextView>(R.id.tvResult)

        // Each view this adapter returns, recycled ones included, gets black text, and dropdown
        // rows also get a white background.
        val rateAdapter = object : ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item,
            arrayOf("₽/т·км", "₽/т", "₽/час")
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                return view
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.setTextColor(Color.BLACK)
                view.setBackgroundColor(Color.WHITE)
                return view
            }
        }
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRate.adapter = rateAdapter

        btnCalculate.setOnClickListener {
            // Hides the on-screen keyboard before the result is shown.
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

            // Commas become dots, so "12,5" parses as 12.5. Blank or non-numeric text yields null.
            val distance = etDistance.text.toString().trim().replace(",", ".").toDoubleOrNull()
            val weight = etWeight.text.toString().trim().replace(",", ".").toDoubleOrNull()
            val rate = etRate.text.toString().trim().replace(",", ".").toDoubleOrNull()
            // Salary percent defaults to 15% when the field is empty or invalid
            val salaryPercent = etSalaryPercent.text.toString().trim().replace(",", ".").toDoubleOrNull() ?: 15.0

            // A missing salary percent never blocks the calculation, but a null here stops it with
            // a message before any sum is computed.
            if (distance == null || weight == null || rate == null) {
                tvResult.text = "Введите корректные числа"
                return@setOnClickListener
            }

            // Position 0 multiplies the rate by ton-kilometres, 1 by tons only, and 2 uses the
            // rate as is. For example, rate 10, distance 100 and weight 20 give 20000, 200 and 10.
            val earnings = when (spinnerRate.selectedItemPosition) {
                0 -> rate * (distance * weight)
                1 -> rate * weight
                2 -> rate
                else -> 0.0
            }

            // 20000 at the default 15 percent gives 3000. The percent prints with at most one
            // decimal, so 12.5 stays 12.5 and 15.0 shows as 15.
            val salaryRub = earnings * salaryPercent / 100.0

            // "0.##" rounds to at most two decimals and drops trailing zeros, so 300.0 prints as
            // "300", and keeps the leading zero, so 0.5 prints as "0.5".
            tvResult.text = "Путевка: " + DecimalFormat("0.##").format(earnings) + " руб\n" +
                    "Зарплата (" + DecimalFormat("0.#").format(salaryPercent) + "%): " + DecimalFormat("0.##").format(salaryRub) + " руб"
        }
    }
}
