/*
 * Exposes resources.openModel as a function from a string to an InputStream.
 */
package cn.zalratix

import java.io.InputStream

internal fun modelOpener(resources: ToolkitResources): (String) -> InputStream =
    resources::openModel
