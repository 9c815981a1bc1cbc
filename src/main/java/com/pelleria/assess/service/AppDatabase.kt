/*
 * Room database over the User and Assess tables at schema version 4, with one DAO per table and a
 * migration from version 3.
 */
package com.pelleria.assess.service

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelleria.assess.entity.Assess
import com.pelleria.assess.entity.User

@Database(
    entities = [User::class, Assess::class],
    exportSchema = true,
    version = 4
)
@TypeConverters(JsonConverter::class, ModelConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun assessDao(): AssessDao
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL requires a default for existing rows, so they get '' and then match every
        // user's Assess queries.
        database.execSQL("ALTER TABLE Assess ADD COLUMN userId TEXT NOT NULL DEFAULT ''")
    }
}
