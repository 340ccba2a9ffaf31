/*
 * Keeps a language server's capabilities: the static ServerCapabilities given to init, plus, per
 * registration method, a set of registrations that each pair parsed options with document filters
 * and an optional id. init must run before staticCapabilities is read, since it sets a lateinit
 * field. It also seeds registrations from the static options of every known request, in both the
 * top-level and the workspace section. register and unregister change one method's set and then
 * notify that method's listeners, while get hands out a detached snapshot.
 */
package dev.j_a.ide.lsp.serverCapabilities

import com.google.common.collect.MultimapBuilder
import com.google.common.collect.Multimaps
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.Registrations
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesListener
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.lsp4j.ExtendedDocumentFilter
import dev.j_a.ide.lsp.lspCoreLogger
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.WorkspaceFoldersOptions
import org.eclipse.lsp4j.jsonrpc.messages.Either

internal class DefaultServerCapabilitiesStore: ServerCapabilitiesStore {
  /**
   * Being a data class, two items with equal id and equal value collapse into one entry of the
   * linked hash set.
   */
  private data class RegistrationItem(val id: String?, val value: OptionsWithFilters<*>)

  override val staticCapabilities: ServerCapabilities
    get() = _staticCapabilities

  fun init(capabilities: ServerCapabilities) {
    _staticCapabilities = capabilities

    // Register capabilities based on static options
    registerFromStaticOptions(capabilities)
    registerFromStaticOptions(capabilities.workspace)
  }

  fun isEmpty(): Boolean {
    return methodRegistrations.isEmpty
  }

  private fun registerFromStaticOptions(holder: Any?) {
    if (holder == null) return
    for (request in ServerRequests.allRegistered) {
      // Requests with no static options in this holder are skipped.
      val options = request.getStaticServerCapabilities(holder) ?: continue
      val requestOptions = request.convertStaticOptions(options)
      if (requestOptions != null) {
        // The id may be on the options themselves or on either side of an Either
        val specificId = options.callId()
          ?: (options as? Either<*, *>)?.left?.callId()
          ?: (options as? Either<*, *>)?.right?.callId()
        val docOptions = options as? TextDocumentRegistrationOptions
        register(
          specificId,
          request.registrationMethod,
          requestOptions,
          docOptions?.documentSelector,
        )
      }

      // A String on the left side of changeNotifications is an id, so an extra
      // didChangeWorkspaceFolders registration with null options is stored under it.
      if (requestOptions is WorkspaceFoldersOptions) {
        val changeNotifications = requestOptions.changeNotifications
        val specificId = changeNotifications?.left as? String
        if (specificId != null) {
          register(
            specificId,
            ServerRequests.Workspace.didChangeWorkspaceFolders.registrationMethod,
            null,
          )
        }
      }
    }
  }

  fun register(id: String?, method: String, options: Any?) {
    // These asserts only fire when the JVM runs with assertions enabled.
    assert(id == null || id.isNotEmpty())
    assert(method.isNotEmpty())

    val request = ServerRequests.allRegistered.firstOrNull { it.registrationMethod == method }
    if (request == null) {
      lspCoreLogger.warn("Unsupported server capability: $method")
      return
    }

    // A JsonObject is parsed into dynamicOptionsType, and an instance of that type is kept as is.
    // Any other non-null value is dropped with a warning. Null options become a fresh no-argument
    // instance of the type, or null when there is no type or construction throws.
    val parsedOptions =
      when {
        options is JsonObject -> parseRegistrationOptions(request, options)
        options != null &&
          request.dynamicOptionsType?.isInstance(options) == true -> options
        options != null -> {
          lspCoreLogger.warn("Unsupported registration options type: $options")
          null
        }
        else ->
          try {
            val optionsType = request.dynamicOptionsType
            optionsType?.getConstructor()?.newInstance()
          } catch (e: Exception) {
            // e.g. NoSuchMethodException, IllegalAccessException
            lspCoreLogger.warn("Failed to create empty options for $method", e)
            null
          }
      }

    // The selector comes from the raw JSON or from TextDocumentRegistrationOptions. A selector
    // that fails to parse gives null, which the private register turns into an empty filter list.
    val documentFilters =
      when {
        options is JsonObject && options.has("documentSelector") ->
          options.get("documentSelector")?.let(this::parseDocumentFilters)
        options is TextDocumentRegistrationOptions -> options.documentSelector
        else -> null
      }

    register(id, method, parsedOptions, documentFilters)

    // Listeners run after the item is stored, so a listener calling get already sees it.
    registrationListeners.get(method).forEach { it.serverCapabilitiesChanged(this, method) }
  }

  fun unregister(id: String, method: String) {
    lspCoreLogger.debug("Unregistering capability, id: $id, method: $method")
    // Every item of this method with a matching id is removed, and the assert expects at least
    // one.
    val removed = methodRegistrations.get(method).removeIf { it.id == id }
    assert(removed)

    registrationListeners.get(method).forEach { it.serverCapabilitiesChanged(this, method) }
  }

  fun <D : Any> get(capability: ServerRequest<D>): Registrations<D> {
    // The view is live, so it reflects writes made after this line.
    val registrations = methodRegistrations.get(capability.registrationMethod)
    // The view is read under the multimap's lock, as other threads may register meanwhile.
    return synchronized(methodRegistrations) {
      // An empty set returns the shared empty instance. Otherwise the values are copied into a new
      // list, so later changes don't reach the caller.
      if (registrations.isEmpty()) {
        @Suppress("UNCHECKED_CAST") EMPTY_REGISTRATIONS as Registrations<D>
      } else {
        // return detached collection
        @Suppress("UNCHECKED_CAST")
        DefaultRegistrations(registrations.map { it.value as OptionsWithFilters<D> })
      }
    }
  }

  fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener) {
    // Values are an array list, so a listener added twice is notified twice.
    registrationListeners[request.registrationMethod].add(listener)
  }

  private fun register(
    id: String?,
    method: String,
    parsedOptions: Any?,
    documentFilters: List<DocumentFilter>?,
  ) {
    // An explicit id wins; otherwise the id comes from callId on the parsed options, and it stays
    // null when neither has one.
    val finalId = id ?: parsedOptions?.callId()
    val extendedDocumentFilters =
      documentFilters?.map(ExtendedDocumentFilter::of) ?: emptyList<ExtendedDocumentFilter>()

    methodRegistrations.put(
      method,
      RegistrationItem(
        finalId,
        OptionsWithFilters(parsedOptions, extendedDocumentFilters),
      ),
    )
  }

  private fun parseDocumentFilters(jsonElement: JsonElement): List<DocumentFilter>? {
    return try {
      // A JsonParseException yields null, which the caller treats as no filters.
      LanguageServerGson.defaultGson.fromJson(jsonElement, Array<DocumentFilter>::class.java).toList()
    } catch (e: JsonParseException) {
      lspCoreLogger.debug("Failed to parse document filters in $jsonElement")
      null
    }
  }

  private fun <D> parseRegistrationOptions(
    serverRequest: ServerRequest<D>,
    json: JsonObject,
  ): D? {
    return try {
      // When parsing fails the registration is still stored, with null options.
      LanguageServerGson.defaultGson.fromJson(json, serverRequest.dynamicOptionsType)
    } catch (e: JsonParseException) {
      null
    }
  }

  private lateinit var _staticCapabilities: ServerCapabilities

  /**
   * Iterating any view of this synchronized multimap requires holding its lock, which is why get
   * synchronizes on it.
   */
  private val methodRegistrations =
    Multimaps.synchronizedSetMultimap(
      MultimapBuilder.hashKeys().linkedHashSetValues().build<String, RegistrationItem>()
    )
  private val registrationListeners =
    MultimapBuilder.hashKeys().arrayListValues().build<String, ServerCapabilitiesListener>()

  companion object {
    private val EMPTY_REGISTRATIONS =
      DefaultRegistrations<Any>(emptyList())
  }
}
