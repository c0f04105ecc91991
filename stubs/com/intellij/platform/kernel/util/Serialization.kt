// Stand-in: kernel RPC serialization.
package com.intellij.platform.kernel.util

fun getKernelRpcSerialization() = kotlinx.serialization.json.Json
