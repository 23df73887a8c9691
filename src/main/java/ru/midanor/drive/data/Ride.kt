/*
 * Room row for one trip in the rides table: route, distance, weight, rate type and rate, earnings,
 * salary percent, and salary amount, which is kept in the column salaryRub.
 */
package ru.midanor.drive.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rides")
data class Ride(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val date: Long,
    val fromLocation: String,
    val toLocation: String,
    val distance: Double,
    val weight: Double,
    val rateType: String,
    val rate: Double,
    val earnings: Double,
    val salaryPercent: Double,
    @ColumnInfo(name = "salaryRub") val salaryAmount: Double
)
