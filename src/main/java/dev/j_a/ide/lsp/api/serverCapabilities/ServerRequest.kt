package dev.j_a.ide.lsp.api.serverCapabilities

import dev.j_a.ide.lsp.api.json.LanguageServerGson
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * An LSP request or notification that a server can announce.
 *
 * @param dynamicOptionsType the options of its registrations, null where they carry none
 * @param staticValue the value that announces it in a capabilities holder, null when the holder
 * is not its kind or lacks it
 * @param registrationMethod the method it is registered under
 */
class ServerRequest<D>(
    val method: String,
    val dynamicOptionsType: Class<D>?,
    private val staticValue: (Any) -> Any?,
    val registrationMethod: String = method,
) {
    fun getStaticServerCapabilities(holder: Any): Any? = staticValue(holder)

    /**
     * An Either is unwrapped, `false` gives null, `true` an empty instance, options of
     * [dynamicOptionsType] stay, and other options are read again as that type from their JSON.
     */
    fun convertStaticOptions(options: Any): D? {
        // Without an options type there is nothing to build, so any static value gives null.
        val type = dynamicOptionsType ?: return null
        // The Either is unwrapped first so that a Boolean inside it reaches the true and false
        // cases.
        return when (val value = if (options is Either<*, *>) options.get() else options) {
            null, false -> null
            // `true` means supported with default options, so the type needs a public no-argument
            // constructor or this throws.
            true -> type.getConstructor().newInstance()
            else -> if (type.isInstance(value)) type.cast(value)
            else LanguageServerGson.defaultGson.run { fromJson(toJsonTree(value), type) }
        }
    }
}
