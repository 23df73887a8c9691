/*
 * Room row for one repair: date, hours, hourly rate, and the sum, which is stored in the column
 * named expense.
 */
package ru.midanor.drive.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "repairs")
data class Repair(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val date: Long,
    val hours: Double,
    val hourlyRate: Double,
    @ColumnInfo(name = "expense") val sum: Double
)
