/*
 * Lists rides and repairs between two chosen days with per-type totals, and exports the listed
 * rows to a PDF that is opened or shared. onCreate wires the date fields and buttons to two
 * Calendar bounds; the Today, Month and Show buttons each call loadData, which queries both DAOs
 * on the IO dispatcher, merges the rows newest first and, back on the main thread, refills the
 * items list that the adapter reads and recomputes the totals. exportPDF copies items, draws them
 * page by page on a background coroutine, writes the file to cacheDir and passes it to shareFile
 * on the main thread. A row's edit button opens the edit screen that matches its type.
 */
package ru.midanor.drive

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.midanor.drive.data.AppDatabase

class HistoryActivity : AppCompatActivity() {

    private lateinit var btnToday: Button
    private lateinit var btnMonth: Button
    private lateinit var etDateFrom: EditText
    private lateinit var etDateTo: EditText
    private lateinit var btnShow: Button
    private lateinit var btnExportPDF: Button
    private lateinit var tvTotalGeneral: TextView
    private lateinit var tvTotalRides: TextView
    private lateinit var tvTotalRepairs: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter holds this same list instance, so loadData clears and refills it in place before
     * notifying; assigning a new list here would leave the adapter showing the old one.
     */
    private val items = mutableListOf<HistoryItem>()

    /**
     * Only the day of each bound matters, because loadData reformats them to whole days, so the
     * time of day left by getInstance or the pickers never reaches the query.
     */
    private val calendarFrom = Calendar.getInstance()
    private val calendarTo = Calendar.getInstance()
    /**
     * Writes and reads the field text and the day bounds as day, month and four-digit year
     * separated by dots.
     */
    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))

    private lateinit var adapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        btnToday = findViewById(R.id.btnToday)
        btnMonth = findViewById(R.id.btnMonth)
        etDateFrom = findViewById(R.id.etDateFrom)
        etDateTo = findViewById(R.id.etDateTo)
        btnShow = findViewById(R.id.btnShow)
        btnExportPDF = findViewById(R.id.btnExportPDF)
        tvTotalGeneral = findViewById(R.id.tvTotalGeneral)
        tvTotalRides = findViewById(R.id.tvTotalRides)
        tvTotalRepairs = findViewById(R.id.tvTotalRepairs)
        recyclerView = findViewById(R.id.recyclerView)

        // The type strings must match the ones loadData assigns; any other type yields a null
        // intent and the tap does nothing.
        adapter = HistoryAdapter(items) { item ->
            val intent = when (item.type) {
                "Рейс" -> Intent(this, AddRideActivity::class.java).putExtra("ride_id", item.id)
                "Ремонт" -> Intent(this, AddRepairActivity::class.java).putExtra("repair_id", item.id)
                else -> null
            }
            intent?.let { startActivity(it) }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Both fields start at today, matching the first loadData call at the end of onCreate.
        etDateFrom.setText(dateFormat.format(calendarFrom.time))
        etDateTo.setText(dateFormat.format(calendarTo.time))

        etDateFrom.setOnClickListener {
            // The picker opens on the date held in calendarFrom, and its zero-based month passes
            // straight to Calendar.set, which uses the same numbering. Picking a day only updates
            // the bound and its field; the list reloads on Show or a preset button.
            val picker = DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                { _, year, month, day ->
                    calendarFrom.set(year, month, day)
                    etDateFrom.setText(dateFormat.format(calendarFrom.time))
                },
                calendarFrom.get(Calendar.YEAR),
                calendarFrom.get(Calendar.MONTH),
                calendarFrom.get(Calendar.DAY_OF_MONTH))
            picker.setTitle("Выберите дату (С)")
            picker.show()
        }
        // Mirrors the from picker for calendarTo.
        etDateTo.setOnClickListener {
            val picker = DatePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog,
                { _, year, month, day ->
                    calendarTo.set(year, month, day)
                    etDateTo.setText(dateFormat.format(calendarTo.time))
                },
                calendarTo.get(Calendar.YEAR),
                calendarTo.get(Calendar.MONTH),
                calendarTo.get(Calendar.DAY_OF_MONTH))
            picker.setTitle("Выберите дату (По)")
            picker.show()
        }

        btnToday.setOnClickListener {
            val today = Calendar.getInstance()
            // Both bounds get today; loadData widens them to the whole day.
            calendarFrom.time = today.time
            calendarTo.time = today.time
            etDateFrom.setText(dateFormat.format(calendarFrom.time))
            etDateTo.setText(dateFormat.format(calendarTo.time))
            loadData()
            updateButtons(R.id.btnToday)
        }

        // If today is the 17th, the range becomes the 1st through the 17th inclusive, both days
        // whole.
        btnMonth.setOnClickListener {
            val today = Calendar.getInstance()
            calendarTo.time = today.time
            // The start is midnight on the 1st of the current month, and the end is the end of
            // today.
            val firstDay = today.clone() as Calendar
            firstDay.set(Calendar.DAY_OF_MONTH, 1)
            firstDay.set(Calendar.HOUR_OF_DAY, 0)
            firstDay.set(Calendar.MINUTE, 0)
            firstDay.set(Calendar.SECOND, 0)
            firstDay.set(Calendar.MILLISECOND, 0)
            calendarFrom.time = firstDay.time

            etDateFrom.setText(dateFormat.format(calendarFrom.time))
            etDateTo.setText(dateFormat.format(calendarTo.time))
            loadData()
            updateButtons(R.id.btnMonth)
        }

        btnShow.setOnClickListener {
            loadData()
            // 0 matches neither preset id, so both presets turn light, marking a custom range.
            updateButtons(0)
        }

        btnExportPDF.setOnClickListener { exportPDF() }

        loadData()
        updateButtons(R.id.btnToday)
    }

    /**
     * At most one preset is dark: the button whose id equals activeId gets blue_dark and the other
     * blue_light; btnShow's colour is never changed.
     */
    private fun updateButtons(activeId: Int) {
        btnToday.setBackgroundColor(getColor(if (activeId == R.id.btnToday) R.color.blue_dark else R.color.blue_light))
        btnMonth.setBackgroundColor(getColor(if (activeId == R.id.btnMonth) R.color.blue_dark else R.color.blue_light))

    }

    private fun loadData() {
        // Whole days: from the start of the "from" day to the end of the "to" day. The shared
        // dateFormat is read here, on the main thread.
        val startMillis = dateFormat.parse(dateFormat.format(calendarFrom.time))!!.time
        // 86400000 ms is one day, so adding it and subtracting 1 gives the last millisecond of the
        // to day, 23:59:59.999, making the range inclusive.
        val endMillis = dateFormat.parse(dateFormat.format(calendarTo.time))!!.time + 86400000 - 1
        // Each call starts its own coroutine; if two loads overlap, whichever finishes last fills
        // the list.
        CoroutineScope(Dispatchers.IO).launch {
            val db = AppDatabase.getInstance(this@HistoryActivity)

            // first() takes only the current result of each Flow and stops collecting, so later
            // database changes appear only after another load.
            val rides = db.rideDao().getRidesBetween(startMillis, endMillis).first()
            val repairs = db.repairDao().getRepairsBetween(startMillis, endMillis).first()

            val rideItems = rides.map { ride ->
                HistoryItem(
                    id = ride.id,
                    type = "Рейс",
                    date = ride.date,
                    description = "${ride.fromLocation} → ${ride.toLocation}",
                    sum = ride.salaryAmount
                )
            }
            val repairItems = repairs.map { repair ->
                HistoryItem(
                    id = repair.id,
                    type = "Ремонт",
                    date = repair.date,
                    description = "Ремонт (${repair.hours} ч)",
                    sum = repair.sum
                )
            }

            // sortedByDescending is stable, so on equal dates rides stay ahead of repairs.
            val combined = (rideItems + repairItems).sortedByDescending { it.date }

            // items and the views are changed only on Main, because the adapter reads items while
            // laying out rows.
            withContext(Dispatchers.Main) {
                items.clear()
                items.addAll(combined)
                adapter.notifyDataSetChanged()
                // The per-type lists are passed so the totals need no filtering by type string.
                updateTotals(rideItems, repairItems)
            }
        }
    }

    /**
     * An empty list sums to 0 and shows 0.00; String.format uses the default locale, so the
     * decimal separator may be a comma.
     */
    private fun updateTotals(rides: List<HistoryItem>, repairs: List<HistoryItem>) {
        val totalRides = rides.sumOf { it.sum }
        val totalRepairs = repairs.sumOf { it.sum }
        val total = totalRides + totalRepairs
        tvTotalGeneral.text = "Итого: ${String.format("%.2f", total)} руб"
        tvTotalRides.text = "Рейсы: ${String.format("%.2f", totalRides)} руб"
        tvTotalRepairs.text = "Ремонты: ${String.format("%.2f", totalRepairs)} руб"
    }

    private fun exportPDF() {
        // Exports what is listed now rather than running a new query; with nothing listed it shows
        // a toast and writes no file.
        if (items.isEmpty()) {
            Toast.makeText(this, "Нет данных для экспорта", Toast.LENGTH_SHORT).show()
            return
        }

        // A copy taken on the main thread, as loadData may refill items while the file is written.
        val rows = items.toList()
        CoroutineScope(Dispatchers.IO).launch {
            val pdfDocument = PdfDocument()
            // 595 by 842 points is an A4 page at 72 points per inch; this one PageInfo, numbered
            // 1, is reused for every page.
            val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
            var page = pdfDocument.startPage(pageInfo)
            var canvas = page.canvas
            val paint = Paint()
            paint.textSize = 12f
            paint.color = android.graphics.Color.BLACK

            // y is the text baseline in points, growing down the page.
            var y = 40
            val columns = listOf("Дата", "Тип", "Описание", "Сумма")
            paint.textSize = 14f
            paint.isFakeBoldText = true
            canvas.drawText("История операций", 50f, y.toFloat(), paint)
            y += 30
            paint.isFakeBoldText = false
            paint.textSize = 12f

            paint.isFakeBoldText = true
            var x = 50
            // The four columns start at x = 50, 190, 330 and 470, 140 points apart.
            for (col in columns) {
                canvas.drawText(col, x.toFloat(), y.toFloat(), paint)
                x += 140
            }
            y += 20
            paint.isFakeBoldText = false

            for (item in rows) {
                // Once the baseline passes 760, the page is finished and a new one begun with a
                // continuation line at 40, and rows resume at 60.
                if (y > 760) {
                    pdfDocument.finishPage(page)
                    page = pdfDocument.startPage(pageInfo)
                    canvas = page.canvas
                    canvas.drawText("Продолжение...", 50f, 40f, paint)
                    y = 60
                }
                x = 50
                // A description longer than 25 characters keeps its first 25 plus an ellipsis, so
                // a 30-character route loses its last 5.
                val desc = if (item.description.length > 25) item.description.substring(0, 25) + "…" else item.description
                val row = listOf(item.formattedDate, item.type, desc, String.format("%.2f", item.sum))
                for (cell in row) {
                    canvas.drawText(cell, x.toFloat(), y.toFloat(), paint)
                    x += 140
                }
                y += 20
            }

            // Totals are taken from the copied rows by type string, so they match the drawn rows
            // even if the screen reloads meanwhile.
            val totalRides = rows.filter { it.type == "Рейс" }.sumOf { it.sum }
            val totalRepairs = rows.filter { it.type == "Ремонт" }.sumOf { it.sum }
            // The totals go below the last row with no page check, on whichever page is current.
            y += 10
            paint.isFakeBoldText = true
            paint.textSize = 12f
            canvas.drawText("Итого (общая сумма): ${String.format("%.2f", totalRides + totalRepairs)} руб", 50f, y.toFloat(), paint)
            y += 20
            canvas.drawText("  Рейсы: ${String.format("%.2f", totalRides)} руб", 50f, y.toFloat(), paint)
            y += 20
            canvas.drawText("  Ремонты: ${String.format("%.2f", totalRepairs)} руб", 50f, y.toFloat(), paint)

            pdfDocument.finishPage(page)

            // The timestamp gives each export its own file name in cacheDir.
            val file = File(cacheDir, "history_${System.currentTimeMillis()}.pdf")
            try {
                // use closes the stream even when writeTo throws.
                FileOutputStream(file).use { out ->
                    pdfDocument.writeTo(out)
                }
            } catch (e: IOException) {
                // On a write error the toast runs on Main and the coroutine returns, so shareFile
                // is not reached; the finally block still closes the document.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@HistoryActivity, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                return@launch
            } finally {
                // The document must be written before close() releases it, whether or not writing
                // succeeded.
                pdfDocument.close()
            }

            // shareFile starts activities and shows toasts, so it runs on Main.
            withContext(Dispatchers.Main) {
                shareFile(file, "application/pdf")
            }
        }
    }

    /**
     * Tries a viewer first and falls back to a send chooser only when no activity resolves
     * ACTION_VIEW for this type.
     */
    private fun shareFile(file: File, mimeType: String) {
        try {
            // The authority must match a FileProvider configured to serve cacheDir, or
            // getUriForFile throws and the catch below shows the message.
            val uri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // The read grant lets the chosen app open the content URI without needing its own
                // access to this app's files.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(Intent.createChooser(intent, "Открыть PDF"))
            } else {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = mimeType
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, "Сохранить или отправить PDF"))
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads the list it is given, which is the activity's items, so loadData's in-place refills
     * show after notifyDataSetChanged.
     */
    inner class HistoryAdapter(
        private val items: List<HistoryItem>,
        private val onEditClick: (HistoryItem) -> Unit
    ) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            val tvType: TextView = itemView.findViewById(R.id.tvType)
            val tvDescription: TextView = itemView.findViewById(R.id.tvDescription)
            val tvSum: TextView = itemView.findViewById(R.id.tvSum)
            val btnEdit: Button = itemView.findViewById(R.id.btnEdit)
        }

        /**
         * attachToRoot is false because RecyclerView attaches the row view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvDate.text = item.formattedDate
            holder.tvType.text = item.type
            holder.tvDescription.text = item.description
            holder.tvSum.text = "${String.format("%.2f", item.sum)} руб"

            // A fresh listener on every bind makes a recycled row's button edit the item it now
            // shows, not the one it held before.
            holder.btnEdit.setOnClickListener { onEditClick(item) }
        }

        override fun getItemCount() = items.size
    }
}
