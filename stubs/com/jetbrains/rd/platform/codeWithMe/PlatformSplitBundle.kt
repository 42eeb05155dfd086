// Stand-in for the host platform's message bundle (com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle):
// the text of a key from the bundle `messages/PlatformSplitBundle` when there is one, else the key itself.
package com.jetbrains.rd.platform.codeWithMe

import java.util.ResourceBundle

object PlatformSplitBundle {
  private val bundle: ResourceBundle? = runCatching { ResourceBundle.getBundle("messages.PlatformSplitBundle") }.getOrNull()

  fun message(key: String): String = bundle?.takeIf { it.containsKey(key) }?.getString(key) ?: key
}
