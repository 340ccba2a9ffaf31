// Stand-in for the IntelliJ Platform, which no registry serves: only the members this library calls.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
