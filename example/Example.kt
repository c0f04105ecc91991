// Plays the host: starts the kernel, serves the remote API "echo", opens sessions.
import com.intellij.codeWithMe.*
import com.intellij.openapi.application.*
import com.intellij.openapi.client.*
import com.intellij.openapi.components.*
import com.intellij.platform.kernel.*
import com.intellij.platform.kernel.backend.split.*
import com.intellij.platform.rpc.*
import com.jetbrains.rd.platform.codeWithMe.patchEngine.*
import com.jetbrains.rd.util.lifetime.*
import com.jetbrains.rdserver.core.*
import fleet.kernel.*
import fleet.rpc.core.RpcMessage.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.*

fun CoroutineScope.openSession(clientId: String) = Protocol().also { protocol ->
  KernelService.instance.kernelCoroutineScope.complete(CoroutineScope(Job()))
  // Each echo call adds one to the "backend" entry of the clock held by the context's DbSource,
  // and the !! needs that element to be present. It answers with method, arguments, client id and
  // patch data: method m, argument 1, client bob and no patch element give "m 1 bob null".
  ApplicationManager.getApplication().service<RemoteApiProviderService>()["echo"] = { method, arguments ->
    val context = currentCoroutineContext()
    context[DbSource.ContextElement]!!.dbSource.flow.update { DB(it.clock + ("backend" to (it.clock["backend"] ?: 0) + 1)) }
    JsonPrimitive("$method $arguments ${context[ClientId]?.value} ${context[PatchEngineSynchronizationDataElement]?.data}")
  }
  // Route "backend" is the same clock key that the echo handler bumps.
  val lifetime = Lifetime(this + DbSource.ContextElement(DbSource("backend")))
  BackendRpcNewSessionListener().appSessionInitialized(lifetime, ClientAppSession(ClientId(clientId), protocol))
}

fun main(args: Array<String>) = runBlocking {
  val lines = generateSequence(::readlnOrNull).toList()
  with(openSession(args[0])) {
    // Every request is sent before any reply is read, so a call held back until a later call bumps
    // the clock can still be answered; replies print in arrival order.
    lines.forEach { incoming.send(Json.decodeFromString<CallRequest>(it)) }
    repeat(lines.size) { println(outgoing.receive()) }
  }
  // runBlocking waits for all its children, so any session coroutines still running in this scope
  // would stop main from returning.
  coroutineContext.cancelChildren()
}
