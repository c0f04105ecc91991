// Stand-in: host lifetime.
package com.jetbrains.rd.util.lifetime

class Lifetime(val coroutineScope: kotlinx.coroutines.CoroutineScope)
