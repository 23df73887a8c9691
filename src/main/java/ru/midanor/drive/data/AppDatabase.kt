/*
 * Room database in the file drive.db that holds the rides and repairs tables and hands out their
 * DAOs, all through one shared instance per process.
 */
package ru.midanor.drive.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.midanor.drive.dao.RepairDao
import ru.midanor.drive.dao.RideDao

@Database(entities = [Ride::class, Repair::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun rideDao(): RideDao
    abstract fun repairDao(): RepairDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the unlocked read skips the lock once the database is built, and
         * the second check inside the lock stops two threads that both saw null from building two
         * databases.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "drive.db")
                    .build().also { instance = it }
            }
    }
}
