package com.lannezo.tpgszh.utils

import android.view.View

// guards a double tap: doing() is false for a second tap on the same view within a second
class ObjectOperateLock {
    private var lastView: View? = null
    private var lastTime = 0L

    fun doing(view: View): Boolean {
        val now = System.currentTimeMillis()
        if (view === lastView && now - lastTime < 1000) return false
        lastView = view
        lastTime = now
        return true
    }
}
