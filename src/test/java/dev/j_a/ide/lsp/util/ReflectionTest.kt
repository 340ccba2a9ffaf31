/*
 * Runs the reflection helpers against a small class hierarchy whose inherited, parameterised,
 * private and annotated members each fall on a different side of the rules being tested.
 */
package dev.j_a.ide.lsp.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ReflectionTest {
    @Retention(AnnotationRetention.RUNTIME)
    annotation class Marked

    interface Named {
        fun getName(): String
    }

    open class Base : Named {
        override fun getName() = "base"
    }

    class Derived : Base() {
        /**
         * Without JvmField the property would compile to a private field plus a getField getter,
         * which would change both the getter set and the annotated count below.
         */
        @JvmField
        @field:Marked
        val field = 1

        @Marked
        fun getCount(): Int = 2

        fun getWith(argument: Int) = argument

        @Marked
        private fun hidden() = Unit
    }

    @Test
    fun `collectGetterMethods keeps inherited getters without getClass or parameters`() {
        assertEquals(setOf("getName", "getCount"), Derived::class.java.collectGetterMethods().map { it.name }.toSet())
    }

    @Test
    fun `getMethodValue gives null for a missing method or another return type`() {
        assertEquals("base", Derived::class.java.getMethodValue<String>(Derived(), "getName"))
        assertNull(Derived::class.java.getMethodValue<String>(Derived(), "getMissing"))
        // A String-returning method asked for as Any still gives null, so the requested type must
        // match the return type exactly.
        assertNull(Derived::class.java.getMethodValue<Any>(Derived(), "getName"))
    }

    @Test
    fun `countAnnotatedMembers counts public fields and methods, and is 0 for a non-class type`() {
        // The two are the public field and getCount; the private hidden is not counted.
        assertEquals(2, Derived::class.java.countAnnotatedMembers(Marked::class.java))
        val typeVariable = List::class.java.getMethod("get", Int::class.java).genericReturnType
        assertEquals(0, typeVariable.countAnnotatedMembers(Marked::class.java))
    }
}
