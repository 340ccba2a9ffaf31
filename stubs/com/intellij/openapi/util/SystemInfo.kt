// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.util

object SystemInfo {
    val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}
