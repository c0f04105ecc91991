// Stand-in: host application.
package com.intellij.openapi.application

object Application {
  val services = HashMap<Class<*>, Any>()
}

object ApplicationManager {
  fun getApplication() = Application
}
