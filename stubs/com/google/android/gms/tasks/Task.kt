// Stand-in for Play services' Task: a finished task holding a result or an exception.
package com.google.android.gms.tasks

class Task<T>(private val result: Result<T>) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply { result.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> =
        apply { result.onFailure { listener(it as Exception) } }
}
