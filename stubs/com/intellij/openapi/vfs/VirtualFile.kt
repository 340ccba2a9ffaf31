// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/** A file or folder on disk. */
class VirtualFile(private val file: Path) {
    val path: String
        get() = file.toAbsolutePath().toString()

    val isDirectory: Boolean
        get() = Files.isDirectory(file)
}
