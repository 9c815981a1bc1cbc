/*
 * Checks the Room DAOs and one schema migration. JUnit makes a new instance for each test, so each
 * of the first two tests gets its own empty in-memory database. Those two exercise the user
 * table's logged-in lookup and the assessment table's per-user queries. The third writes a version
 * 3 database file with raw SQL and opens it through Room with MIGRATION_3_4.
 */
package com.pelleria.assess.service

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelleria.assess.entity.Assess
import com.pelleria.assess.entity.User
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Room refuses queries on the main thread unless allowMainThreadQueries is set, and under
     * Robolectric the test body runs on that thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() {
        db.close()
        stopKoin()
    }

    @Test
    fun loggedInUserIsFoundAndStatusUpdateLogsOut() = runBlocking {
        val dao = db.userDao()
        // An empty table yields null rather than failing.
        assertNull(dao.findLoggedInUser())
        // Only user 1 is flagged as logged in, so findLoggedInUser must pick it over user 2.
        dao.insertUser(User(userId = "1", nickName = "张三", isLoggedIn = true))
        dao.insertUser(User(userId = "2", nickName = "李四"))
        assertEquals("1", dao.findLoggedInUser()?.userId)
        assertEquals("李四", dao.findUserById("2")?.nickName)
        // Once the flag is cleared, findUser returns null even though both rows remain.
        dao.updateLoggedInStatus(false)
        assertNull(dao.findUser())
    }

    @Test
    fun userAssessmentsIncludeSharedRowsAndDeleteTakesThemToo() = runBlocking {
        val dao = db.assessDao()
        // Row c has an empty userId, row a belongs to u1 and row b to u2.
        dao.insertMultiple(
            listOf(Assess(id = "a", userId = "u1"), Assess(id = "b", userId = "u2"), Assess(id = "c", userId = ""))
        )
        // u1's query returns its own row and the one with an empty userId, but not u2's row. The
        // ids are sorted so the check does not depend on row order.
        assertEquals(listOf("a", "c"), dao.getAssessByUserIdFlow("u1").first().map { it.id }.sorted())
        // Deleting u1's rows also removes the row with an empty userId, which leaves only b.
        dao.deleteAllByUserId("u1")
        assertEquals(listOf("b"), dao.getAllAssessFlow().first().map { it.id })
    }

    @Test
    fun migration3To4AddsUserIdToStoredAssessments() = runBlocking {
        val name = "migration-test.db"
        // Removes a file left by an earlier run, so the schema below is created from scratch.
        context.deleteDatabase(name)
        // The databases directory may not exist yet, so its parent directories are created before
        // SQLite opens the file.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name).apply { parentFile?.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE `User` (`userId` TEXT NOT NULL, `deptId` TEXT, `roleId` INTEGER, `systemType` TEXT, `tenantId` TEXT, `userName` TEXT NOT NULL, `nickName` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `userType` TEXT, `sex` TEXT NOT NULL, `accessToken` TEXT NOT NULL, `refreshToken` TEXT NOT NULL, `avatar` TEXT, `status` TEXT NOT NULL, `faceCode` TEXT NOT NULL, `isLoggedIn` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
            // Assess as stored at version 3 has no userId column, and the migration must add it.
            it.execSQL("CREATE TABLE `Assess` (`id` TEXT NOT NULL, `elderName` TEXT NOT NULL, `location` TEXT NOT NULL, `gender` TEXT NOT NULL, `data` TEXT NOT NULL, `status` TEXT NOT NULL, `reportUrl` TEXT NOT NULL, `fileName` TEXT NOT NULL, `uri` TEXT, PRIMARY KEY(`id`))")
            it.execSQL("INSERT INTO Assess VALUES ('old', '王五', '', '', '', '', '', '', NULL)")
            // Setting the version writes SQLite's user_version, which Room reads to decide which
            // migrations to run.
            it.version = 3
        }
        // Room opens the file lazily, so MIGRATION_3_4 runs at the first query below.
        val migrated = Room.databaseBuilder(context, AppDatabase::class.java, name).addMigrations(MIGRATION_3_4)
            .allowMainThreadQueries().build()
        val rows = migrated.assessDao().getAssessByUserIdFlow("anyone").first()
        // Querying for an arbitrary user still returns the old row, because the migration gave it
        // an empty userId, which counts as shared.
        assertEquals(listOf("old" to ""), rows.map { it.id to it.userId })
        migrated.close()
    }
}
