// Stand-in: RPC messages.
package fleet.rpc.core

import kotlinx.serialization.json.JsonElement

sealed class RpcMessage {
  @kotlinx.serialization.Serializable
  data class CallRequest(val requestId: String, val service: String, val method: String, val arguments: JsonElement, val meta: Map<String, JsonElement> = emptyMap()) : RpcMessage()
  data class CallResult(val requestId: String, val result: JsonElement, val meta: Map<String, JsonElement> = emptyMap()) : RpcMessage()
  data class CallFailure(val requestId: String, val error: String) : RpcMessage()
}
