/*
 * Predicate that drops empty and whitespace-only lines, such as "  ".
 */
package com.solvivo.paymentlinks.validation

/**
 * Keeps the lines of the crash file that carry text.
 */
internal object CrashLineFilter : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line.isNotBlank()
}
