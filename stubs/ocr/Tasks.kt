// Stand-in for Google Play services' Task API (com.google.android.gms:play-services-tasks, not served here):
// only what the app calls. The work runs on a background thread; listeners are called on the main thread.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(work: () -> T) {
    private var outcome: Result<T>? = null
    private val onSuccess = mutableListOf<OnSuccessListener<T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    init {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val r = runCatching(work)
            main.post { outcome = r; deliver() }
        }.start()
    }

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply { onSuccess += listener; deliver() }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply { onFailure += listener; deliver() }

    private fun deliver() {
        val r = outcome ?: return
        r.onSuccess { v -> onSuccess.forEach { it.onSuccess(v) } }
            .onFailure { e -> onFailure.forEach { it.onFailure(e as? Exception ?: Exception(e)) } }
        onSuccess.clear(); onFailure.clear()
    }
}
