// STAND-IN, not Google ML Kit: ML Kit face mesh (com.google.mlkit:face-mesh-detection) is not served here and
// its model cannot be had, so this file provides only what util/FaceMeshDetectionAnalyzer.kt calls. The detector
// finds no faces (every process() succeeds with an empty list).
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/**
 * A task that is already finished when it is returned, with either a result or an exception;
 * listeners added to it run at once, on the calling thread.
 */
class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    /**
     * Runs the listener at once on the calling thread; Play services posts it to the main thread.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(value as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)
        fun <T> forException(e: Exception): Task<T> = Task(null, e)
    }
}
