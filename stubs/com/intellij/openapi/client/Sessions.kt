// Stand-in: host client sessions.
package com.intellij.openapi.client

class ClientAppSession(val clientId: com.intellij.codeWithMe.ClientId, val protocol: com.jetbrains.rdserver.core.Protocol)

class ClientProjectSession
