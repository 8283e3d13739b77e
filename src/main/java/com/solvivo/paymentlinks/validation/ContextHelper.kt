/*
 * Wraps a context as its application context, falling back to the given context, possibly an
 * activity, when applicationContext is null.
 */
package com.solvivo.paymentlinks.validation

import android.content.Context

/**
 * Keeps the application context, so that no activity is held past its life.
 */
internal class ContextHelper(context: Context) {
    val context: Context = context.applicationContext ?: context
}
