/*
 * Creates or edits a repair record from a date, hours and an hourly rate, and keeps a running sum
 * on screen. The "repair_id" intent extra picks the mode. Above 0, the record is read from the
 * database off the main thread and saving updates it. At 0 or missing, today's date and a default
 * rate are filled in and saving inserts. The shared calendar holds the chosen date for both the
 * display and the stored millis, and both number fields feed updateSum through one watcher.
 */
package ru.midanor.drive

import android.app.DatePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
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
import ru.midanor.drive.data.Repair

class AddRepairActivity : AppCompatActivity() {

    private lateinit var etDate: EditText
    private lateinit var etHours: EditText
    private lateinit var etHourlyRate: EditText
    private lateinit var btnSave: Button
    private lateinit var tvCurrentSum: TextView

    private val calendar = Calendar.getInstance()
    /**
     * Used only to show the date; the stored date comes from calendar, never from parsing etDate
     * text.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))

    /**
     * Passed as the Repair id as well, so inserts carry 0 and updates carry the loaded id.
     */
    private var editingRepairId = 0  // 0 = новый, >0 = редактирование

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_repair)

        // Находим элементы
        etDate = findViewById(R.id.etDate)
        etHours = findViewById(R.id.etHours)
        etHourlyRate = findViewById(R.id.etHourlyRate)
        btnSave = findViewById(R.id.btnSave)
        tvCurrentSum = findViewById(R.id.tvCurrentSum)

        // Получаем ID записи для редактирования
        editingRepairId = intent.getIntExtra("repair_id", 0)

        // Сегодняшняя дата по умолчанию
        etDate.setText(dateFormat.format(calendar.time))

        if (editingRepairId > 0) {
            // Режим редактирования — загружаем данные
            btnSave.text = "Обновить ремонт"
            loadRepairData(editingRepairId)
        } else {
            // Новый ремонт
            btnSave.text = "Сохранить ремонт"
            // Set before the watcher is attached, so it does not trigger updateSum; the explicit
            // call at the end of onCreate covers it.
            etHourlyRate.setText("187.5")  // ставка по умолчанию
        }

        // Выбор даты через DatePickerDialog
        etDate.setOnClickListener {
            // Opens on the date held in calendar; picking changes only year, month and day, so the
            // time of day in timeInMillis is kept.
            val dialog = DatePickerDialog(
                this,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, year, month, dayOfMonth ->
                    calendar.set(year, month, dayOfMonth)
                    etDate.setText(dateFormat.format(calendar.time))
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            dialog.setTitle("Выберите дату")
            dialog.show()
        }

        // Автообновление суммы при вводе
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateSum()
            }
        }
        etHours.addTextChangedListener(textWatcher)
        etHourlyRate.addTextChangedListener(textWatcher)

        // Кнопка сохранения
        btnSave.setOnClickListener {
            saveRepair()
        }

        // Первое обновление суммы
        updateSum()
    }

    // Загрузка данных для редактирования
    private fun loadRepairData(id: Int) {
        // The database read runs on the IO dispatcher, and view updates are switched back to Main
        // below.
        CoroutineScope(Dispatchers.IO).launch {
            val repair = AppDatabase.getInstance(this@AddRepairActivity).repairDao().getRepairById(id)
            withContext(Dispatchers.Main) {
                if (repair != null) {
                    // Restoring the stored millis into calendar means saving without touching the
                    // date keeps the original timestamp.
                    calendar.timeInMillis = repair.date
                    etDate.setText(dateFormat.format(calendar.time))
                    etHours.setText(repair.hours.toString())
                    etHourlyRate.setText(repair.hourlyRate.toString())
                    // The setText calls above already fire the watcher; this recomputes once more
                    // with both values in place.
                    updateSum()
                } else {
                    Toast.makeText(this@AddRepairActivity, "Запись не найдена", Toast.LENGTH_SHORT).show()
                    // A missing record closes the screen instead of leaving an edit form bound to
                    // that id.
                    finish()
                }
            }
        }
    }

    // Автоматический расчёт суммы
    private fun updateSum() {
        // The comma is replaced with a dot so "2,5" parses as 2.5. Blank or non-numeric text gives
        // null and shows zero. For example, 2,5 hours at 187.5 gives 468.75.
        val hours = etHours.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val rate = etHourlyRate.text.toString().trim().replace(',', '.').toDoubleOrNull()
        if (hours != null && rate != null) {
            val sum = hours * rate
            // String.format without a locale uses the device default, so the decimal separator may
            // differ from the fallback text.
            tvCurrentSum.text = "Сумма: ${String.format("%.2f", sum)} руб"
        } else {
            tvCurrentSum.text = "Сумма: 0.00 руб"
        }
    }

    // Сохранение в базу
    private fun saveRepair() {
        // Скрываем клавиатуру
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        // Same parsing as updateSum, so the saved values match the sum that was shown.
        val hours = etHours.text.toString().trim().replace(',', '.').toDoubleOrNull()
        val rate = etHourlyRate.text.toString().trim().replace(',', '.').toDoubleOrNull()

        if (hours == null || rate == null) {
            Toast.makeText(this, "Введите корректные числа", Toast.LENGTH_SHORT).show()
            return
        }

        // The sum is computed here and stored with the record, not read back from tvCurrentSum.
        val sum = hours * rate
        val repair = Repair(
            id = editingRepairId,
            date = calendar.timeInMillis,
            hours = hours,
            hourlyRate = rate,
            sum = sum
        )

        // The write runs on the IO dispatcher; editingRepairId decides between update and insert.
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getInstance(this@AddRepairActivity)
            if (editingRepairId > 0) {
                db.repairDao().updateRepair(repair)
            } else {
                db.repairDao().insertRepair(repair)
            }
            withContext(Dispatchers.Main) {
                val message = if (editingRepairId > 0) "Ремонт обновлён" else "Ремонт сохранён"
                Toast.makeText(
                    this@AddRepairActivity,
                    "$message!\nСумма: ${String.format("%.2f", sum)} руб.",
                    Toast.LENGTH_LONG
                ).show()
                // The screen closes only after the database write has completed.
                finish()
            }
        }
    }
}
