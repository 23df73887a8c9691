/*
 * Provides the screen for creating a new ride or editing an existing one, and shows a live preview
 * of the trip payment (earnings) and the driver's salary share. onCreate reads the "ride_id" extra
 * into editingRideId, which decides between insert and update mode; in edit mode loadRideData
 * fills the fields from the database in the background. Text watchers and the spinner listener
 * call updateSums on every change. saveRide checks the input, computes the same figures again,
 * writes the Ride on the IO dispatcher, then shows a toast and closes the screen on the main
 * thread. The calendar field holds the selected date and is shared by the date picker,
 * loadRideData and saveRide.
 */
package ru.midanor.drive

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.midanor.drive.data.AppDatabase
import ru.midanor.drive.data.Ride

class AddRideActivity : AppCompatActivity() {

    lateinit var etDate: EditText
    lateinit var etFrom: EditText
    lateinit var etTo: EditText
    lateinit var etDistance: EditText
    lateinit var etWeight: EditText
    lateinit var spinnerRateType: Spinner
    lateinit var etRate: EditText
    lateinit var etSalaryPercent: EditText
    private lateinit var tvEarnings: TextView
    private lateinit var tvSalary: TextView
    private lateinit var btnSave: Button

    /**
     * Holds the chosen date. The date picker and loadRideData both write it, and saveRide stores
     * its timeInMillis as the ride date.
     */
    val calendar = Calendar.getInstance()
    val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
    /**
     * 0 means a new ride and a positive value is the id being edited; saveRide uses this value to
     * choose between insert and update.
     */
    var editingRideId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ride)

        etDate = findViewById(R.id.etDate)
        etFrom = findViewById(R.id.etFrom)
        etTo = findViewById(R.id.etTo)
        etDistance = findViewById(R.id.etDistance)
        etWeight = findViewById(R.id.etWeight)
        spinnerRateType = findViewById(R.id.spinnerRateType)
        etRate = findViewById(R.id.etRate)
        etSalaryPercent = findViewById(R.id.etSalaryPercent)
        btnSave = findViewById(R.id.btnSave)
        tvEarnings = findViewById(R.id.tvEarnings)
        tvSalary = findViewById(R.id.tvSalary)

        // A missing extra also yields 0, so the screen opens in create mode.
        editingRideId = intent.getIntExtra("ride_id", 0)

        // Дата
        etDate.setText(dateFormat.format(calendar.time))

        // In edit mode the fields are filled later, when the background load finishes, so the
        // values set here may be replaced.
        if (editingRideId > 0) {
            btnSave.text = "Обновить рейс"
            loadRideData(editingRideId)
        } else {
            btnSave.text = "Сохранить рейс"
            // Matches the 15.0 fallback that updateSums and saveRide use when this field is empty
            // or not a number.
            etSalaryPercent.setText("15")
        }

        etDate.setOnClickListener {
            // The picker opens on the date currently in calendar. Its callback sets only year,
            // month and day, so the time of day in calendar stays in the saved timestamp. Months
            // are zero-based in both the callback and Calendar, so they are passed through
            // unchanged.
            val datePickerDialog = DatePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, year, month, day ->
                    calendar.set(year, month, day)
                    etDate.setText(dateFormat.format(calendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.setTitle("Выберите дату")
            datePickerDialog.show()
        }

        // Positions 0, 1 and 2 are hard-coded in updateSums, saveRide and loadRideData, so
        // reordering these labels means updating all three.
        val rateTypes = arrayOf("₽/т·км", "₽/т", "₽/час")
        // Overrides both views to force black text, and a white background on dropdown rows.
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, rateTypes) {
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
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRateType.adapter = adapter

        // Only afterTextChanged is used: each edit to a numeric field recomputes the preview.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updateSums() }
        }

        etDistance.addTextChangedListener(textWatcher)
        etWeight.addTextChangedListener(textWatcher)
        etRate.addTextChangedListener(textWatcher)
        etSalaryPercent.addTextChangedListener(textWatcher)

        spinnerRateType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Also fires on the initial selection and on setSelection calls from loadRideData, so
            // the preview follows rate-type changes from code as well as from the user.
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, p: Int, id: Long) { updateSums() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnSave.setOnClickListener { saveRide() }
        // Fills both labels at once, so empty input shows the zero texts.
        updateSums()
    }

    /**
     * Runs the query on the IO dispatcher and switches to Main before touching views. If no ride
     * has this id, a toast is shown and the screen closes.
     */
    private fun loadRideData(id: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getInstance(this@AddRideActivity)
            val ride = db.rideDao().getRideById(id)
            withContext(Dispatchers.Main) {
                if (ride != null) {
                    calendar.timeInMillis = ride.date
                    etDate.setText(dateFormat.format(calendar.time))
                    etFrom.setText(ride.fromLocation)
                    etTo.setText(ride.toLocation)
                    etDistance.setText(ride.distance.toString())
                    etWeight.setText(ride.weight.toString())
                    etRate.setText(ride.rate.toString())
                    etSalaryPercent.setText(ride.salaryPercent.toString())

                    // Stored strings map back to spinner positions; "per_ton_km" and any unknown
                    // value fall to 0.
                    val rateTypeIndex = when (ride.rateType) {
                        "per_ton" -> 1
                        "per_hour" -> 2
                        else -> 0
                    }
                    spinnerRateType.setSelection(rateTypeIndex)
                    updateSums()
                } else {
                    Toast.makeText(this@AddRideActivity, "Запись не найдена", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * Parses each field after trimming and turning a comma into a dot, so "2,5" reads as 2.5.
     * Distance, weight and rate must all parse, even for rate types that do not use them. Example:
     * distance 100, weight 20, rate 2.5 at position 0 gives 100·20·2.5 = 5000.00, and 15% of that
     * is 750.00. At position 2 the earnings are just the rate.
     */
    fun updateSums() {
        val distance = etDistance.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val weight = etWeight.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val rate = etRate.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val salaryPercent = etSalaryPercent.text.toString().trim().replace(',', '.').toDoubleOrNull() ?: 15.0

        if (distance != null && weight != null && rate != null) {
            val earnings = when (spinnerRateType.selectedItemPosition) {
                0 -> distance * weight * rate
                1 -> weight * rate
                2 -> rate
                else -> 0.0
            }
            val salary = earnings * salaryPercent / 100.0
            tvEarnings.text = "Путевка: ${"%.2f".format(earnings)} руб"
            tvSalary.text = "Зарплата (${"%.1f".format(salaryPercent)}%): ${"%.2f".format(salary)} руб"
        } else {
            tvEarnings.text = "Путевка: 0.00 руб"
            tvSalary.text = "Зарплата: 0.00 руб"
        }
    }

    /**
     * Hides the keyboard, requires non-empty origin and destination, then the three numbers. The
     * earnings formula repeats updateSums and must be kept in step with it. Earnings and salary
     * are stored in the Ride rather than derived when it is read.
     */
    private fun saveRide() {
        val inputMethodManager = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        val from = etFrom.text.toString().trim()
        val to = etTo.text.toString().trim()

        if (from.isEmpty() || to.isEmpty()) {
            Toast.makeText(this, "Укажите маршрут (откуда и куда)", Toast.LENGTH_SHORT).show()
            return
        }

        val distance = etDistance.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val weight = etWeight.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val rate = etRate.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val salaryPercent = etSalaryPercent.text.toString().trim().replace(',', '.').toDoubleOrNull() ?: 15.0

        if (distance == null || weight == null || rate == null) {
            Toast.makeText(this, "Заполните все числовые поля корректно", Toast.LENGTH_SHORT).show()
            return
        }

        // These strings are the ones loadRideData maps back to spinner positions.
        val rateType = when (spinnerRateType.selectedItemPosition) {
            0 -> "per_ton_km"
            1 -> "per_ton"
            2 -> "per_hour"
            else -> "per_ton_km"
        }

        val earnings = when (spinnerRateType.selectedItemPosition) {
            0 -> distance * weight * rate
            1 -> weight * rate
            2 -> rate
            else -> 0.0
        }

        val salary = earnings * salaryPercent / 100.0

        // The id carries editingRideId: 0 for a new ride, or the loaded id when editing.
        val ride = Ride(
            id = editingRideId,
            date = calendar.timeInMillis,
            fromLocation = from,
            toLocation = to,
            distance = distance,
            weight = weight,
            rateType = rateType,
            rate = rate,
            earnings = earnings,
            salaryPercent = salaryPercent,
            salaryAmount = salary
        )

        // The database write happens before the switch to Main, so the toast and finish run only
        // after the write call returns. Example toast: "Рейс сохранён!", then the route, then
        // "Зарплата: 750.00 руб".
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getInstance(this@AddRideActivity)
            if (editingRideId > 0) {
                db.rideDao().updateRide(ride)
            } else {
                db.rideDao().insertRide(ride)
            }
            withContext(Dispatchers.Main) {
                val msg = if (editingRideId > 0) "Рейс обновлён" else "Рейс сохранён"
                Toast.makeText(this@AddRideActivity, "$msg!\n$from → $to\nЗарплата: ${"%.2f".format(salary)} руб", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }
}
