package com.quaralio.pomodoro.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.stats.StatsDao
import focus.FocusSession

/** The app's Room database: the focus_session records. Room builds it as [AppDatabase_Impl]. */
@Database(entities = [FocusSession::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun statsDao(): StatsDao

    companion object {
        private var instance: AppDatabase? = null
        private var owner: Context? = null

        /** One database per application, shared by the service, the widget and the screens. */
        @Synchronized
        fun get(context: Context): AppDatabase {
            val app = context.applicationContext
            if (instance == null || owner !== app) {
                instance = Room.databaseBuilder(app, AppDatabase::class.java, "pomodoro.db").build()
                owner = app
            }
            return instance!!
        }
    }
}
