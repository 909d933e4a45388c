package de.galrovan.utils

/** Settings the library's caller sets. */
object UtilsSettings {
    /** The file that failures are logged to; none by default. */
    var ERROR_LOG_FILE: () -> String? = { null }
    var PRINT_EXCEPTIONS = false
    var LOG_EXCEPTIONS = false
}
