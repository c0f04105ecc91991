// Stand-in: host session listener and protocol.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.*
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.channels.Channel

class Protocol {
  val incoming = Channel<fleet.rpc.core.RpcMessage>()
  val outgoing = Channel<fleet.rpc.core.RpcMessage>()

  suspend fun connect(debugName: String?, body: suspend (Protocol) -> Unit) = body(this)
}

interface RemoteClientSessionListener {
  fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession)
  fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession)
}

fun ClientAppSession.getProtocol() = protocol
