// Stand-in: host service lookup.
package com.intellij.openapi.components

/**
 * This stub builds and caches any class with a no-argument constructor, while IntelliJ throws for
 * a service that is not registered.
 */
inline fun <reified T : Any> com.intellij.openapi.application.Application.service() =
  services.computeIfAbsent(T::class.java) { it.getDeclaredConstructor().newInstance() } as T
