/*
 * Room database holding the order, pending-action and cart tables, handed out as a single lazily
 * built instance per process. Callers reach each table only through its DAO accessor, and the
 * database is created on the first get call and reused after that.
 */
package com.melrorio.carrier.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * App-wide Room database, lazily built as a process-wide singleton.
 */
@Database(
    entities = [
        OrderEntity::class,
        PendingActionEntity::class,
        CartItemEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun orderDao(): OrderDao
    abstract fun pendingActionDao(): PendingActionDao
    abstract fun cartDao(): CartDao

    companion object {
        /**
         * Volatile makes an instance written on one thread visible to threads reading it outside
         * the lock.
         */
        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from both
                // building a database, and using applicationContext keeps the singleton from
                // holding a shorter-lived context.
                instance ?: Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "melrorio_carrier.db",
                    )
                    // Schema changes wipe the local data instead of migrating it.
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
