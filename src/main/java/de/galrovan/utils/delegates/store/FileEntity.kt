package de.galrovan.utils.delegates.store

import de.galrovan.utils.misc.readString
import de.galrovan.utils.misc.writeString
import java.io.File

interface IContentEntity {
    fun read(): String

    fun write(v: String)
}

/** Content kept in [file]; a file not there yet reads as empty. */
class FileEntity(private val file: File) : IContentEntity {
    override fun read() = readString(file.path)

    override fun write(v: String) = writeString(file.path, v)
}
