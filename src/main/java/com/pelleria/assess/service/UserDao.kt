/*
 * Room access to the User table, where the current session is the row flagged isLoggedIn; insert
 * replaces on key conflict and returns the row id.
 */
package com.pelleria.assess.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelleria.assess.entity.User

@Dao
interface UserDao {
    @Query("SELECT * FROM User WHERE isLoggedIn = 1")
    suspend fun findUser(): User?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertUser(user: User): Long

    /**
     * With no WHERE clause, this sets the flag on every User row at once.
     */
    @Query("UPDATE User SET isLoggedIn = :status")
    suspend fun updateLoggedInStatus(status: Boolean)

    @Query("DELETE FROM User")
    suspend fun deleteAllUsers()

    @Query("SELECT * FROM User WHERE isLoggedIn = 1")
    suspend fun findLoggedInUser(): User?

    @Query("SELECT * FROM User WHERE userId = :userId LIMIT 1")
    suspend fun findUserById(userId: String): User?
}
