package de.galrovan.utils.misc

import java.io.File

fun Any?.asUnit() = Unit

/** The file's text; "" for a file that is not there yet. */
fun readString(path: String): String = File(path).takeIf { it.exists() }?.readText() ?: ""

fun writeString(path: String, text: String) = File(path).writeText(text)
