/*
 * Serves backend RPC for each initialized app session over that session's own protocol. A
 * coroutine is launched in the session lifetime's scope and attached under the kernel coroutine
 * scope. Inside a saga that carries the session's client id, it opens a server transport and hands
 * its incoming and outgoing channels to RpcExecutor. The executor routes calls to
 * RemoteApiProviderService using kernel RPC serialization and the causality middleware. Project
 * sessions start nothing.
 */
package com.intellij.platform.kernel.backend.split

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.platform.kernel.KernelService
import com.intellij.platform.kernel.util.getKernelRpcSerialization
import com.intellij.platform.rpc.RemoteApiProviderService
import com.intellij.platform.rpc.split.RdTransportFactory
import com.intellij.platform.util.coroutines.attachAsChildTo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.RemoteClientSessionListener
import com.jetbrains.rdserver.core.getProtocol
import fleet.kernel.saga
import fleet.rpc.server.RpcExecutor
import kotlinx.coroutines.launch

/**
 * Starts serving backend RPC over the session protocol for every new app session
 */
internal class BackendRpcNewSessionListener : RemoteClientSessionListener {
  override fun appSessionInitialized(lifetime: Lifetime, session: ClientAppSession) {
    // The protocol is read synchronously, before the launch; the transport factory lambda just
    // returns this captured value.
    val protocol = session.getProtocol()
    lifetime.coroutineScope.launch {
      // Suspends until the kernel scope is available, then attaches this job under it, so it is
      // tied to the kernel scope as well as the session lifetime.
      attachAsChildTo(KernelService.instance.kernelCoroutineScope.await())
      // Carrying the client id as a context element makes work inside the saga run under this
      // session's client.
      saga(context = session.clientId.asContextElement()) {
        RdTransportFactory.server { protocol }.connect(debugName = null) { transport ->
          RpcExecutor.serve(ApplicationManager.getApplication().service<RemoteApiProviderService>(),
                            { getKernelRpcSerialization() },
                            clientId = route,
                            sink = transport.outgoing, flow = transport.incoming,
                            middleware = ServiceCausalityRpcExecutorMiddleware)
        }
      }
    }
  }

  /**
   * Project sessions get no RPC serving of their own; the body is just Unit.
   */
  override fun projectSessionInitialized(lifetime: Lifetime, session: ClientProjectSession) = Unit
}
