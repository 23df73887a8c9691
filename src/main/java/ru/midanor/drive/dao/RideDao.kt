/*
 * Room access for the rides table, built like the repair one: suspend writes, Flow lists sorted
 * newest first, and an id lookup returning null when absent.
 */
package ru.midanor.drive.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.midanor.drive.data.Ride

@Dao
interface RideDao {
    @Insert
    suspend fun insertRide(ride: Ride)

    @Update
    suspend fun updateRide(ride: Ride)

    @Query("SELECT * FROM rides ORDER BY date DESC")
    fun getAllRides(): Flow<List<Ride>>

    @Query("SELECT * FROM rides WHERE date BETWEEN :start AND :end ORDER BY date DESC")
    fun getRidesBetween(start: Long, end: Long): Flow<List<Ride>>

    /**
     * Adds up salaryRub for rides dated from start to end inclusive, and gives null when none fall
     * in that range.
     */
    @Query("SELECT SUM(salaryRub) FROM rides WHERE date BETWEEN :start AND :end")
    suspend fun getTotalEarningsBetween(start: Long, end: Long): Double?

    @Query("SELECT * FROM rides WHERE id = :id")
    suspend fun getRideById(id: Int): Ride?
}
