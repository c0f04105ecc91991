/*
 * Runs echo sessions for client bob through the Protocol channels and compares whole reply
 * messages. call builds the requests, result builds the expected replies, and session limits each
 * run to 9 s and cancels leftover coroutines. The tests cover unknown services, calls held for a
 * clock, patch data in the handler's context, and withClock returning results unchanged.
 */
import com.intellij.platform.kernel.backend.split.ServiceCausalityRpcExecutorMiddleware.withClock
import com.jetbrains.rdserver.core.Protocol
import fleet.kernel.DbSource
import fleet.rpc.core.RpcMessage.*
import kotlinx.coroutines.*
import kotlinx.serialization.json.*
import org.junit.Assert.*
import org.junit.Test

class BackendRpcTest {
  /**
   * meta is the inside of a JSON object, so "" gives an empty map.
   */
  fun call(id: Int, meta: String = "", service: String = "echo") = CallRequest("$id", service, "m", JsonPrimitive(id), Json.decodeFromString("{$meta}"))

  fun clock(n: Int) = """"CompressedVectorClock":{"clock":{"backend":$n}}"""

  fun result(id: Int, meta: String = "", patch: Any? = null) = CallResult("$id", JsonPrimitive("m $id bob $patch"), Json.decodeFromString("{$meta}"))

  // Bounded: a broken job fails, not hangs.
  fun session(test: suspend Protocol.() -> Unit) = runBlocking { withTimeout(9000) { openSession("bob").test(); coroutineContext.cancelChildren() } }

  /**
   * Returns the next outgoing message, which need not be the reply to this call.
   */
  suspend fun Protocol.answer(call: CallRequest) = incoming.send(call).let { outgoing.receive() }

  @Test
  fun serving() = session {
    assertEquals(result(1), answer(call(1)))
    assertTrue(answer(call(2, clock(0), "nope")) is CallFailure)
  }

  @Test
  fun causality() = session {
    // Call 1 needs backend clock 2. Calls 2 and 3 each add one, so call 1 is answered last, with
    // clock 3 after its own increment.
    incoming.send(call(1, clock(2)))
    assertEquals(result(2), answer(call(2)))
    assertEquals(result(3), answer(call(3, """"CompressedVectorClock":null""")))
    assertEquals(result(1, clock(3)), outgoing.receive())
  }

  @Test
  fun patchEngine() = session {
    assertEquals(result(1, patch = "PatchEngineSynchronizationData(version=7)"), answer(call(1, """"PatchEngineSynchronizationData":{"version":7}""")))
  }

  @Test
  fun clockIgnoredWithoutDbSourceOrDbClock() = runBlocking {
    val answer = result(1)
    assertSame(answer, withClock(call(1, clock(1))) { answer })
    assertSame(answer, withContext(DbSource.ContextElement(DbSource("r"))) { withClock(call(1, clock(0))) { answer } })
  }
}
