// Stand-in: platform coroutine helper.
package com.intellij.platform.util.coroutines

import kotlinx.coroutines.*

suspend fun attachAsChildTo(scope: CoroutineScope) {
  val job = currentCoroutineContext().job
  scope.coroutineContext.job.invokeOnCompletion { job.cancel() }
}
