/*
 * Stores each section of an assessment form per task in the private SharedPreferences file
 * "assess_data", as a Gson JSON string under the key "<section>_<taskId>". Every public save, get
 * and clear call passes a section constant to one of three private helpers, so adding a section
 * means adding a constant, a trio of calls and a removal in clearAllData. Getters never throw on
 * missing or corrupt data: list sections fall back to an empty list, the diseases pair to (null,
 * empty) and the photo to null. Ability sections also put a title id into the base key, so one
 * task can hold many of them.
 */
package com.pelleria.assess.util

import android.content.Context
import android.content.SharedPreferences
import com.pelleria.assess.entity.AssessData
import com.pelleria.assess.entity.Drug
import com.pelleria.assess.entity.Photos
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object AssessDataStorage {

    /**
     * These values are base keys only; each stored key also ends with "_" and the task id, so one
     * file can hold any number of tasks side by side.
     */
    private const val KEY_ASSESS_INFO = "assess_info"
    private const val KEY_OBJECT_INFO = "object_info"
    private const val KEY_PROVIDER_CONTACT = "provider_contact"
    private const val KEY_DISEASES_DRUGS = "diseases_drugs"
    private const val KEY_HEALTH = "health"
    private const val KEY_HEALTH_INFO = "health_info"
    private const val KEY_SELF_CARE = "self_care"
    private const val KEY_BASIC_MOVEMENT = "basic_movement"
    private const val KEY_MENTAL_STATE = "mental_state"
    private const val KEY_PERCEPTION = "perception"
    private const val KEY_PHOTO_URL = "photo_url"
    private const val KEY_ASSESS_ABILITY = "assess_ability"

    /**
     * Every helper reopens the file by the same name and mode, so all reads and writes here see
     * one shared store.
     */
    private fun getPrefs(context: Context) =
        context.getSharedPreferences("assess_data", Context.MODE_PRIVATE)

    /**
     * Joins base key and task id with an underscore, so ("health", "42") gives "health_42".
     */
    private fun buildKey(baseKey: String, taskId: String) = "${baseKey}_$taskId"

    private fun saveSingleData(
        context: Context,
        baseKey: String,
        taskId: String,
        data: Any
    ) {
        // The whole value is serialized again and replaces any earlier entry under the same key;
        // apply updates the in-memory store at once and writes to disk in the background.
        getPrefs(context).edit()
            .putString(buildKey(baseKey, taskId), Gson().toJson(data))
            .apply()
    }

    // Returns null when nothing is stored or the stored JSON cannot be parsed.
    private inline fun <reified T> getSingleData(
        context: Context,
        baseKey: String,
        taskId: String
    ): T? {
        val json = getPrefs(context).getString(buildKey(baseKey, taskId), null) ?: return null
        return try {
            // Because T is reified, the anonymous TypeToken keeps the full generic type, such as
            // List<AssessData>, so Gson builds AssessData elements instead of untyped maps.
            Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            null
        }
    }

    private fun clearSingleData(context: Context, baseKey: String, taskId: String) {
        getPrefs(context).edit()
            .remove(buildKey(baseKey, taskId))
            .apply()
    }

    fun clearAllData(context: Context, taskId: String) {
        // All removals go through one editor, so they land together in a single apply.
        val editor = getPrefs(context).edit()
        editor.remove(buildKey(KEY_ASSESS_INFO, taskId))
        editor.remove(buildKey(KEY_OBJECT_INFO, taskId))
        editor.remove(buildKey(KEY_PROVIDER_CONTACT, taskId))
        editor.remove(buildKey(KEY_DISEASES_DRUGS, taskId))
        editor.remove(buildKey(KEY_HEALTH, taskId))
        editor.remove(buildKey(KEY_HEALTH_INFO, taskId))
        editor.remove(buildKey(KEY_SELF_CARE, taskId))
        editor.remove(buildKey(KEY_BASIC_MOVEMENT, taskId))
        editor.remove(buildKey(KEY_MENTAL_STATE, taskId))
        editor.remove(buildKey(KEY_PERCEPTION, taskId))
        editor.remove(buildKey(KEY_PHOTO_URL, taskId))

        // Ability entries are stored per title, so remove every ability key of this task.
        getPrefs(context).all.keys
            .filter { it.startsWith("${KEY_ASSESS_ABILITY}_") && it.endsWith("_$taskId") }
            .forEach { editor.remove(it) }

        // With task "42", the filter above matches keys like "assess_ability_t3_42" and removes
        // them together with the fixed section keys.
        editor.apply()
    }

    fun saveAssessInfo(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_ASSESS_INFO, taskId, items)
    }

    /**
     * A section saved as an empty list and one never saved both come back as an empty list, so
     * callers cannot tell them apart.
     */
    fun getAssessInfo(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_ASSESS_INFO, taskId) ?: emptyList()
    }

    fun clearAssessInfo(context: Context, taskId: String) {
        clearSingleData(context, KEY_ASSESS_INFO, taskId)
    }

    fun saveObjectInfo(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_OBJECT_INFO, taskId, items)
    }

    fun getObjectInfo(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_OBJECT_INFO, taskId) ?: emptyList()
    }

    fun clearObjectInfo(context: Context, taskId: String) {
        clearSingleData(context, KEY_OBJECT_INFO, taskId)
    }

    fun saveProviderContact(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_PROVIDER_CONTACT, taskId, items)
    }

    fun getProviderContact(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_PROVIDER_CONTACT, taskId) ?: emptyList()
    }

    fun clearProviderContact(context: Context, taskId: String) {
        clearSingleData(context, KEY_PROVIDER_CONTACT, taskId)
    }

    fun saveDiseasesAndDrugs(
        context: Context,
        taskId: String,
        diseases: AssessData,
        drugs: List<Drug>
    ) {
        // Gson writes the Kotlin Pair as an object with "first" and "second" fields, so diseases
        // and drugs are always saved and cleared together.
        saveSingleData(context, KEY_DISEASES_DRUGS, taskId, Pair(diseases, drugs))
    }

    fun getDiseasesAndDrugs(context: Context, taskId: String): Pair<AssessData?, List<Drug>> {
        // The read type marks diseases as nullable, so a stored pair whose first field is missing
        // comes back with null there; with no stored entry, or one that fails to parse, the result
        // is (null, empty list).
        return getSingleData<Pair<AssessData?, List<Drug>>>(context, KEY_DISEASES_DRUGS, taskId)
            ?: Pair(null, emptyList())
    }

    fun clearDiseasesAndDrugs(context: Context, taskId: String) {
        clearSingleData(context, KEY_DISEASES_DRUGS, taskId)
    }

    fun saveHealth(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_HEALTH, taskId, items)
    }

    fun getHealth(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_HEALTH, taskId) ?: emptyList()
    }

    fun clearHealth(context: Context, taskId: String) {
        clearSingleData(context, KEY_HEALTH, taskId)
    }

    fun saveSelfCare(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_SELF_CARE, taskId, items)
    }

    fun getSelfCare(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_SELF_CARE, taskId) ?: emptyList()
    }

    fun clearSelfCare(context: Context, taskId: String) {
        clearSingleData(context, KEY_SELF_CARE, taskId)
    }

    fun saveBasicMovement(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_BASIC_MOVEMENT, taskId, items)
    }

    fun getBasicMovement(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_BASIC_MOVEMENT, taskId) ?: emptyList()
    }

    fun clearBasicMovement(context: Context, taskId: String) {
        clearSingleData(context, KEY_BASIC_MOVEMENT, taskId)
    }

    fun saveMentalState(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_MENTAL_STATE, taskId, items)
    }

    fun getMentalState(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_MENTAL_STATE, taskId) ?: emptyList()
    }

    fun clearMentalState(context: Context, taskId: String) {
        clearSingleData(context, KEY_MENTAL_STATE, taskId)
    }

    fun savePerception(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_PERCEPTION, taskId, items)
    }

    fun getPerception(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_PERCEPTION, taskId) ?: emptyList()
    }

    fun clearPerception(context: Context, taskId: String) {
        clearSingleData(context, KEY_PERCEPTION, taskId)
    }

    /**
     * Health info uses its own key, separate from the health section above, so saving or clearing
     * one leaves the other as it is.
     */
    fun saveHealthInfo(context: Context, taskId: String, items: List<AssessData>) {
        saveSingleData(context, KEY_HEALTH_INFO, taskId, items)
    }

    fun getHealthInfo(context: Context, taskId: String): List<AssessData> {
        return getSingleData(context, KEY_HEALTH_INFO, taskId) ?: emptyList()
    }

    fun clearHealthInfo(context: Context, taskId: String) {
        clearSingleData(context, KEY_HEALTH_INFO, taskId)
    }

    fun saveAssessAbility(
        context: Context,
        taskId: String,
        titleId: String,
        items: List<AssessData>
    ) {
        // With titleId "t3" and taskId "42", the stored key becomes "assess_ability_t3_42"; get,
        // clear and the prefix filter in clearAllData all depend on this same format.
        val baseKey = "${KEY_ASSESS_ABILITY}_$titleId"
        saveSingleData(context, baseKey, taskId, items)
    }

    fun getAssessAbility(context: Context, taskId: String, titleId: String): List<AssessData> {
        val baseKey = "${KEY_ASSESS_ABILITY}_$titleId"
        return getSingleData(context, baseKey, taskId) ?: emptyList()
    }

    /**
     * Removes only the one title's entry; other titles of the same task stay stored until
     * clearAllData runs.
     */
    fun clearAssessAbility(context: Context, taskId: String, titleId: String) {
        clearSingleData(context, "${KEY_ASSESS_ABILITY}_$titleId", taskId)
    }

    /**
     * A single Photos object is stored here rather than a list, so the getter has no empty
     * fallback.
     */
    fun savePhotoUrl(context: Context, taskId: String, url: Photos) {
        saveSingleData(context, KEY_PHOTO_URL, taskId, url)
    }

    fun clearPhotoUrl(context: Context, taskId: String) {
        clearSingleData(context, KEY_PHOTO_URL, taskId)
    }

    /**
     * Returns null both when no photo was saved and when the stored JSON cannot be read as Photos,
     * so callers must handle null.
     */
    fun getPhotoUrl(context: Context, taskId: String): Photos? {
        return getSingleData(context, KEY_PHOTO_URL, taskId)
    }
}
