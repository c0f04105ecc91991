// Stand-in: RPC server.
package fleet.rpc.server

import fleet.rpc.core.*
import fleet.rpc.core.RpcMessage.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*
import kotlinx.serialization.json.*

typealias RpcServiceLocator = Map<String, suspend (String, JsonElement) -> JsonElement>

interface RpcExecutorMiddleware {
  suspend fun execute(request: CallRequest, execute: suspend (CallRequest) -> RpcMessage?): RpcMessage?
}

object RpcExecutor {
  // Own coroutine each, so a waiting call holds up no other.
  suspend fun serve(services: RpcServiceLocator, serialization: () -> Json, clientId: String,
                    sink: SendChannel<RpcMessage>, flow: ReceiveChannel<RpcMessage>, middleware: RpcExecutorMiddleware) = coroutineScope {
    for (request in flow) if (request is CallRequest) launch {
      middleware.execute(request) {
        services[it.service]?.let { api -> CallResult(it.requestId, api(it.method, it.arguments)) }
        ?: CallFailure(it.requestId, "unknown service ${it.service}")
      }?.let { sink.send(it) }
    }
  }
}
