/*
 * Res is the root for resource access. readBytes and getUri prefix a relative path with the
 * package's composeResources directory, and the empty nested objects serve as receivers for
 * extension properties such as Res.drawable.blooming_k_tray.
 */
@file:OptIn(InternalResourceApi::class)

package melronex.desktopapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  /**
   * This is a suspend function, so it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/melronex.desktopapp.generated.resources/$path")

  @OptIn(ExperimentalResourceApi::class)
  public fun getUri(path: String): String =
    getResourceUri("composeResources/melronex.desktopapp.generated.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
