/*
 * Lets Room store List<String> and Map<String, String> columns as Gson JSON text and read them
 * back. Null stays null in both directions, and the TypeToken subclasses keep the generic element
 * types when reading.
 */
package com.pelleria.assess.service

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Room stores lists as JSON text.
 */
class JsonConverter {
    @TypeConverter
    fun fromList(value: List<String>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toList(value: String?): List<String>? =
        value?.let { Gson().fromJson(it, object : TypeToken<List<String>>() {}.type) }
}

/**
 * Room stores key-value models as JSON text.
 */
class ModelConverter {
    @TypeConverter
    fun fromMap(value: Map<String, String>?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun toMap(value: String?): Map<String, String>? =
        value?.let { Gson().fromJson(it, object : TypeToken<Map<String, String>>() {}.type) }
}
