// Stand-in: host client id.
package com.intellij.codeWithMe

import kotlin.coroutines.*

class ClientId(val value: String) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ClientId>
}

fun ClientId.asContextElement() = this
