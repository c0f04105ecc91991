// Stand-in: kernel clock lookup.
package fleet.kernel.rebase

fun getClientClock(db: fleet.kernel.DB) = db.clock.takeIf { it.isNotEmpty() }?.let { fleet.util.VectorClock(it) }
