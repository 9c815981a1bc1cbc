/*
 * Room queries on the Assess table: live Flows of rows, bulk insert that replaces on conflict,
 * single-row update, and deletes scoped by userId.
 */
package com.pelleria.assess.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.pelleria.assess.entity.Assess
import kotlinx.coroutines.flow.Flow

@Dao
interface AssessDao {
    @Query("SELECT * FROM Assess")
    fun getAllAssessFlow(): Flow<List<Assess>>

    /**
     * Rows with an empty userId count as shared, so they appear in every user's list.
     */
    @Query("SELECT * FROM Assess WHERE userId = :userId OR userId = ''")
    fun getAssessByUserIdFlow(userId: String): Flow<List<Assess>>

    @Insert(entity = Assess::class, onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMultiple(assessList: List<Assess>)

    @Update(entity = Assess::class)
    suspend fun update(assess: Assess)

    /**
     * Also removes the shared rows with an empty userId, not just this user's.
     */
    @Query("DELETE FROM Assess WHERE userId = :userId OR userId = ''")
    suspend fun deleteAllByUserId(userId: String)

    @Query("DELETE FROM Assess WHERE userId = ''")
    suspend fun deleteAllWithoutUserId()

}
