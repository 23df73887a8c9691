/*
 * Tests the DAO queries directly: ordering, inclusive date ranges and the total queries, including
 * the null that a total query returns when no row is in range.
 */
package ru.midanor.drive

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.midanor.drive.data.AppDatabase
import ru.midanor.drive.data.Repair
import ru.midanor.drive.data.Ride

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        db = freshDatabase()
    }

    @Test
    fun ridesNewestFirstBoundsIncludedAndSalaryTotal() = runBlocking {
        val dao = db.rideDao()
        for (date in listOf(1000L, 3000L, 2000L)) {
            // Dates are inserted out of order. The salary is date / 100, so it is 10, 20 and 30,
            // and the earnings are a thousand times larger.
            dao.insertRide(Ride(0, date, "А", "Б", 1.0, 1.0, "per_hour", 1.0, date * 10.0, 10.0, date / 100.0))
        }
        // Rows come back newest first whatever the order of insertion.
        assertEquals(listOf(3000L, 2000L, 1000L), dao.getAllRides().first().map { it.date })
        // Both bounds are inclusive.
        assertEquals(listOf(2000L, 1000L), dao.getRidesBetween(1000, 2000).first().map { it.date })
        // The rides total adds up salaryAmount and not earnings: 10 + 20 = 30.
        assertEquals(30.0, dao.getTotalEarningsBetween(1000, 2000)!!, 0.001)
        // An empty range gives null, not 0.
        assertNull(dao.getTotalEarningsBetween(3001, 5000))
    }

    @Test
    fun repairsNewestFirstBoundsIncludedAndSumTotal() = runBlocking {
        val dao = db.repairDao()
        for (date in listOf(1000L, 3000L, 2000L)) {
            dao.insertRepair(Repair(0, date, 1.0, 500.0, date / 100.0))
        }
        assertEquals(listOf(3000L, 2000L, 1000L), dao.getAllRepairs().first().map { it.date })
        assertEquals(listOf(3000L, 2000L), dao.getRepairsBetween(2000, 3000).first().map { it.date })
        // The repairs total adds up the sum column: 20 + 30 = 50.
        assertEquals(50.0, dao.getTotalEarningsBetween(2000, 3000)!!, 0.001)
        assertNull(dao.getTotalEarningsBetween(0, 999))
    }
}
