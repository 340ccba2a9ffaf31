package dev.j_a.ide.lsp.util

import java.lang.reflect.Method
import java.lang.reflect.Type

/**
 * Collects every public [Method] reachable from this [Class] — including those
 * inherited from superclasses and interfaces.
 */
internal fun Class<*>.collectPublicMethods(): Set<Method> {
    val result = linkedSetOf<Method>()
    collectPublicMethods(result, this)
    return result
}

/**
 * Same as [collectPublicMethods], but keeps only public getter methods (`get*`,
 * excluding `getClass`, no parameters).
 */
internal fun Class<*>.collectGetterMethods(): Set<Method> {
    val result = linkedSetOf<Method>()
    collectPublicMethods(result, this) { method ->
        method.name.startsWith("get") && method.name != "getClass" && method.parameterCount == 0
    }
    return result
}

/**
 * Reads a single no-arg public method [methodName] from [receiver] via reflection,
 * returning `null` (instead of throwing) when the method is missing, synthetic, or its
 * return type is not exactly [T].
 */
internal inline fun <reified T> Class<*>.getMethodValue(receiver: Any?, methodName: String): T? =
    try {
        val method = getMethod(methodName)
        // Exact class equality, so a method returning a subtype or a boxed primitive where T is
        // reified as a Kotlin primitive yields null.
        if (!method.isSynthetic && method.returnType == T::class.java) {
            // Exceptions thrown by the invoked method are not caught here; only a missing method
            // maps to null.
            method.invoke(receiver) as T
        } else {
            null
        }
    } catch (e: NoSuchMethodException) {
        null
    }

/**
 * Counts how many of this [Type]'s public fields and methods carry [annotation];
 * returns 0 if this type is not a [Class].
 */
internal fun Type.countAnnotatedMembers(annotation: Class<out Annotation>): Int {
    if (this !is Class<*>) return 0

    // The fields and methods arrays are public-only but include inherited members.
    val fieldCount = fields.count { !it.isSynthetic && it.isAnnotationPresent(annotation) }
    val methodCount = methods.count { !it.isSynthetic && it.isAnnotationPresent(annotation) }

    return fieldCount + methodCount
}

/**
 * Recursive worker for [collectPublicMethods]/[collectGetterMethods]: appends to [target]
 * every non-synthetic public [Method] on [clazz] that passes [filter], then recurses into
 * [clazz]'s superclass and interfaces.
 */
private fun collectPublicMethods(
    target: MutableCollection<Method>,
    clazz: Class<*>?,
    filter: (Method) -> Boolean = { true },
) {
    if (clazz == null) {
        return
    }

    // Class.methods already includes inherited public methods, so the recursion below mostly
    // re-adds the same Method objects; the linked set drops equal ones and keeps first-seen order.
    clazz.methods.asSequence()
        .filter { !it.isSynthetic }
        .filter { filter(it) }
        .forEach { target += it }

    // Interfaces have a null superclass, and so does Object, which ends the recursion at the null
    // check above.
    collectPublicMethods(target, clazz.superclass, filter)
    clazz.interfaces.forEach { collectPublicMethods(target, it, filter) }
}
