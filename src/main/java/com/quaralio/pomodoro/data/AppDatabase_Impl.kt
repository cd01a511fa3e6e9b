package com.quaralio.pomodoro.data

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.stats.StatsDao
import app.stats.StatsDao_Impl

/** [AppDatabase] as Room's code generator writes it: schema version 1, the focus_session table. */
class AppDatabase_Impl : AppDatabase() {
    @Volatile
    private var _statsDao: StatsDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        val openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `focus_session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `plannedMillis` INTEGER NOT NULL, `actualMillis` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `distractionCount` INTEGER NOT NULL, `dayKey` TEXT NOT NULL, `type` TEXT NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `focus_session`")
                mCallbacks?.forEach { it.onDestructiveMigration(db) }
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                val columns = HashMap<String, TableInfo.Column>(9)
                columns["id"] = TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY)
                columns["startedAt"] = TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["endedAt"] = TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["plannedMillis"] = TableInfo.Column("plannedMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["actualMillis"] = TableInfo.Column("actualMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["completed"] = TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["distractionCount"] = TableInfo.Column("distractionCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["dayKey"] = TableInfo.Column("dayKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                columns["type"] = TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY)
                val expected = TableInfo("focus_session", columns, HashSet(0), HashSet(0))
                val existing = TableInfo.read(db, "focus_session")
                if (expected != existing) {
                    return RoomOpenHelper.ValidationResult(
                        false,
                        "focus_session(focus.FocusSession).\n Expected:\n$expected\n Found:\n$existing"
                    )
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }, IDENTITY_HASH)
        val sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(openCallback)
            .build()
        return config.sqliteOpenHelperFactory.create(sqliteConfig)
    }

    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), "focus_session")

    override fun clearAllTables() {
        assertNotMainThread()
        val db = openHelper.writableDatabase
        try {
            beginTransaction()
            db.execSQL("DELETE FROM `focus_session`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> =
        hashMapOf(StatsDao::class.java to emptyList())

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> = HashSet()

    override fun getAutoMigrations(
        autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>
    ): List<Migration> = ArrayList()

    override fun statsDao(): StatsDao {
        _statsDao?.let { return it }
        synchronized(this) {
            return _statsDao ?: StatsDao_Impl(this).also { _statsDao = it }
        }
    }

    private companion object {
        // Room's hash of the schema; a database file written under another schema fails to open.
        const val IDENTITY_HASH = "d55f89e4756d6e17cab4e32680ad7600"
    }
}
