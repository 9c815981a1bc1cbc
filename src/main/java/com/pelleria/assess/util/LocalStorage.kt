/*
 * Persists assessment data in the private "app_data" SharedPreferences file. Time records are kept
 * as a single Gson JSON array under one key, so every save reads, edits and rewrites the whole
 * list. Photo URIs are stored per task under keys built from KEY_PHOTO_URI and the taskId. Writes
 * use apply, so they return before the data reaches disk.
 */
package com.pelleria.assess.util

import android.content.Context
import com.pelleria.assess.entity.TimeData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object LocalStorage {
    private const val KEY_TIME_DATA = "time_data"
    private const val KEY_PHOTO_URI = "photo_uri"

    fun saveTimeData(context: Context, data: TimeData) {
        val currentList = getTimeDataList(context).toMutableList()
        // Keeps at most one record per taskId and moduleId pair; a resaved record replaces the old
        // one and moves to the end of the list.
        currentList.removeAll { it.taskId == data.taskId && it.moduleId == data.moduleId } // 去重
        currentList.add(data)
        val json = Gson().toJson(currentList)
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TIME_DATA, json)
            .apply()
    }

    private fun getTimeDataList(context: Context): List<TimeData> {
        val json = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .getString(KEY_TIME_DATA, "[]") ?: "[]"
        return Gson().fromJson(json, object : TypeToken<List<TimeData>>() {}.type)
    }

    fun getTimeDataList(context: Context, taskId: String): List<TimeData> {
        return getTimeDataList(context)
            .filter { it.taskId == taskId }
    }

    /**
     * Removes the time records of every task, not just one.
     */
    fun clearTimeData(context: Context) {
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TIME_DATA)
            .apply()
    }

    fun savePhotoUri(context: Context, taskId: String, uriString: String) {
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .edit()
            .putString("${KEY_PHOTO_URI}_$taskId", uriString)
            .apply()
    }

    fun getPhotoUri(context: Context, taskId: String): String? {
        return context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .getString("${KEY_PHOTO_URI}_$taskId", null)
    }

    fun clearPhotoUri(context: Context, taskId: String) {
        context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
            .edit()
            .remove("${KEY_PHOTO_URI}_$taskId")
            .apply()
    }
}
