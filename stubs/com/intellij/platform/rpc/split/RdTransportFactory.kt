// Stand-in: RPC transport factory; the transport is the session protocol.
package com.intellij.platform.rpc.split

object RdTransportFactory {
  fun server(protocol: () -> com.jetbrains.rdserver.core.Protocol) = protocol()
}
