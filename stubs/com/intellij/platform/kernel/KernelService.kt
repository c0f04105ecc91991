// Stand-in: host kernel service.
package com.intellij.platform.kernel

import kotlinx.coroutines.*

object KernelService {
  val instance = this
  val kernelCoroutineScope = CompletableDeferred<CoroutineScope>()
}
