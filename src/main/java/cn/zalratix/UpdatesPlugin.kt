package cn.zalratix

/**
 * Standard MIME type Android uses for APK package files.
 */
private const val APK_MIME = "application/vnd.android.package-archive"
