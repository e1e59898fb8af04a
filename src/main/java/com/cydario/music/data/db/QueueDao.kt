/*
 * Persists saved play queues. observeAll emits them in id order on every table change, upsert
 * inserts or replaces by key, and delete and clear remove one queue or all of them.
 */
package com.cydario.music.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.cydario.music.data.model.QueueEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface QueueDao {
    @Query("SELECT * FROM queues ORDER BY id")
    fun observeAll(): Flow<List<QueueEntity>>

    @Query("SELECT * FROM queues WHERE id = :id")
    suspend fun byId(id: Long): QueueEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(queue: QueueEntity)

    @Query("DELETE FROM queues WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM queues")
    suspend fun clear()
}
