/*
 * Room access for the repairs table: inserts and updates suspend, while list queries return a Flow
 * that emits again when the table changes, newest date first.
 */
package ru.midanor.drive.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.midanor.drive.data.Repair

@Dao
interface RepairDao {
    @Insert
    suspend fun insertRepair(repair: Repair)

    @Update
    suspend fun updateRepair(repair: Repair)

    @Query("SELECT * FROM repairs ORDER BY date DESC")
    fun getAllRepairs(): Flow<List<Repair>>

    @Query("SELECT * FROM repairs WHERE date BETWEEN :start AND :end ORDER BY date DESC")
    fun getRepairsBetween(start: Long, end: Long): Flow<List<Repair>>

    /**
     * Sums the expense column over an inclusive date range. SQL SUM yields NULL when no row
     * matches, hence the nullable result.
     */
    @Query("SELECT SUM(expense) FROM repairs WHERE date BETWEEN :start AND :end")
    suspend fun getTotalEarningsBetween(start: Long, end: Long): Double?

    @Query("SELECT * FROM repairs WHERE id = :id")
    suspend fun getRepairById(id: Int): Repair?
}
