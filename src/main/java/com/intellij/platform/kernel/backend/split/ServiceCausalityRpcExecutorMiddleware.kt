/*
 * Middleware that wraps every RPC call in two steps: clock handling on the outside, patch engine
 * context inside it. Both steps read an optional JSON entry from the request metadata and run the
 * call unchanged when that entry is absent or decodes to null. The clock step needs a DbSource in
 * the coroutine context. When it has one, it awaits the caller's clock and stamps the reply with
 * the latest client clock. The patch engine step runs the call with the decoded synchronization
 * data installed as a context element.
 */
package com.intellij.platform.kernel.backend.split

import com.jetbrains.rd.platform.codeWithMe.patchEngine.PatchEngineSynchronizationData
import com.jetbrains.rd.platform.codeWithMe.patchEngine.PatchEngineSynchronizationDataElement
import fleet.kernel.DbSource
import fleet.kernel.await
import fleet.kernel.rebase.getClientClock
import fleet.rpc.core.RpcMessage
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.util.CompressedVectorClock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.coroutines.coroutineContext

internal object ServiceCausalityRpcExecutorMiddleware : RpcExecutorMiddleware {
  /**
   * The serializer is nullable, so a JSON null under the key decodes to null and is handled like a
   * missing key.
   */
  private val clockSerializer = CompressedVectorClock.serializer().nullable

  private val patchEngineDataSerializer = PatchEngineSynchronizationData.serializer().nullable

  override suspend fun execute(request: RpcMessage.CallRequest, execute: suspend (RpcMessage.CallRequest) -> RpcMessage?): RpcMessage? {
    // The clock is awaited before the patch engine context is installed, and the reply clock is
    // read only after the whole inner call returns.
    return withClock(request) { withPatchEngine(request, execute) }
  }

  // Waits for the caller's vector clock before executing, then attaches the current client clock to the result
  suspend fun withClock(
    request: RpcMessage.CallRequest,
    execute: suspend (RpcMessage.CallRequest) -> RpcMessage?,
  ): RpcMessage? {
    // Without a DbSource element, any clock in the metadata is ignored and the reply gets no
    // clock.
    val dbSource = coroutineContext[DbSource.ContextElement] ?: return execute(request)
    val clock = request.meta["CompressedVectorClock"]?.let { clock ->
      Json.decodeFromJsonElement(clockSerializer, clock)
    }
    return if (clock == null) {
      execute(request)
    }
    else {
      clock.await()
      val result = execute(request)

      // Only CallResult replies carry a clock back; any other message is returned as is.
      if (result is RpcMessage.CallResult) {
        // The clock is read from the latest database state after execution, so it covers changes
        // the call itself made.
        val newClock = getClientClock(dbSource.dbSource.latest)?.compressed()
        if (newClock != null) {
          // copy adds the key, replacing any clock the handler already put under it.
          result.copy(meta = result.meta + ("CompressedVectorClock" to Json.encodeToJsonElement(clockSerializer, newClock)))
        }
        else {
          result
        }
      }
      else {
        result
      }
    }
  }

  suspend fun withPatchEngine(
    request: RpcMessage.CallRequest,
    execute: suspend (RpcMessage.CallRequest) -> RpcMessage?,
  ): RpcMessage? {
    val patchEngineSynchronizationData = request.meta["PatchEngineSynchronizationData"]?.let { data ->
      Json.decodeFromJsonElement(patchEngineDataSerializer, data)
    }

    return if (patchEngineSynchronizationData != null) {
      // The data is visible as a context element only while this call executes.
      withContext(PatchEngineSynchronizationDataElement(patchEngineSynchronizationData)) {
        execute(request)
      }
    }
    else {
      execute(request)
    }
  }
}
