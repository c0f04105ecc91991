// Stand-in: kernel database.
package fleet.kernel

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlin.coroutines.*

class DB(val clock: Map<String, Long>)

class DbSource(val route: String) {
  val flow = MutableStateFlow(DB(emptyMap()))
  val latest get() = flow.value

  class ContextElement(val dbSource: DbSource) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ContextElement>
  }
}

suspend fun <T> saga(context: CoroutineContext, body: suspend DbSource.() -> T) =
  withContext(context) { coroutineContext[DbSource.ContextElement]!!.dbSource.body() }

suspend fun fleet.util.CompressedVectorClock.await() =
  coroutineContext[DbSource.ContextElement]!!.dbSource.flow.first { db -> clock.all { (db.clock[it.key] ?: 0) >= it.value } }
