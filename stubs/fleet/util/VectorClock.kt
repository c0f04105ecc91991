// Stand-in: kernel vector clocks.
package fleet.util

@kotlinx.serialization.Serializable
data class CompressedVectorClock(val clock: Map<String, Long>)

class VectorClock(val clock: Map<String, Long>) {
  fun compressed() = CompressedVectorClock(clock)
}
