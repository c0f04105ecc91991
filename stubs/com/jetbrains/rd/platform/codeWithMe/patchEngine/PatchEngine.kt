// Stand-in: patch-engine sync data.
package com.jetbrains.rd.platform.codeWithMe.patchEngine

import kotlin.coroutines.*

@kotlinx.serialization.Serializable
data class PatchEngineSynchronizationData(val version: Long)

class PatchEngineSynchronizationDataElement(val data: PatchEngineSynchronizationData) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<PatchEngineSynchronizationDataElement>
}
