/*
 * Holds an asset's URL and its size as a Long.
 */
package cn.zalratix

data class ReleaseAsset(val url: String, val size: Long)
