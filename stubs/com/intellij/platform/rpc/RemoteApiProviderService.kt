// Stand-in: host remote API registry.
package com.intellij.platform.rpc

import kotlinx.serialization.json.JsonElement

class RemoteApiProviderService : HashMap<String, suspend (String, JsonElement) -> JsonElement>()
