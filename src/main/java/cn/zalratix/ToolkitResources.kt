/*
 * Keeps the toolkit files under the app's files directory, where a bundled manifest lists each
 * file's size and SHA-256, and serves them from there or from the APK assets. Both migrateBundled
 * and install fill a fresh staging directory through stageInstallation, and stageFile checks every
 * file against its manifest entry before anything is moved into the installed directory. Both hold
 * one lock that all instances share. Readers such as has and openModel prefer an imported file
 * whose length matches the manifest and fall back to assets.
 */
package cn.zalratix

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipInputStream

class ToolkitResources(private val context: Context) {
    private val manifest = context.assets.open("resource-manifest.properties").use { it.readBytes() }
    /**
     * Each property maps a path to "size:sha256", split at the first colon only, so "a=2048:xyz"
     * gives Entry(2048, "xyz"). A value without a colon, or with a non-numeric size, makes
     * construction throw.
     */
    private val entries = Properties().also { properties -> ByteArrayInputStream(manifest).use { properties.load(it) } }
        .let { properties ->
            properties.stringPropertyNames().associateWith { name ->
                val value = properties.getProperty(name).split(':', limit = 2)
                Entry(value[0].toLong(), value[1])
            }
        }
    private val directory = File(context.filesDir, "toolkit-resources")
    /**
     * The directory is named after the hex SHA-256 of the manifest bytes, so a changed manifest
     * points at a new directory and files imported under the old manifest are not used.
     */
    private val installed = File(directory, hex(sha256().digest(manifest)))
    private val modelPaths = listOf("models/det/inference.onnx", "models/rec/inference.onnx", "models/rec/inference.yml")

    /**
     * Every model path must be a manifest key, because imported calls getValue for it.
     */
    fun hasOcr(): Boolean = modelPaths.all(::has)

    /**
     * True if an imported copy passes the length check, or if a non-empty asset exists at path.
     */
    fun has(path: String): Boolean = imported(path) != null || bundled(path)

    /**
     * Any failure to open the asset counts as absent. An empty asset also gives false, because its
     * first read returns -1.
     */
    private fun bundled(path: String): Boolean = try {
        context.assets.open(path).use { it.read() != -1 }
    } catch (_: Throwable) {
        false
    }

    /**
     * Precondition: path must be a manifest key, since getValue throws otherwise. A file of the
     * wrong length counts as not imported.
     */
    fun imported(path: String): File? =
        File(installed, path).takeIf { it.isFile && it.length() == entries.getValue(path).size }

    fun openModel(path: String): InputStream = imported(path)?.inputStream() ?: context.assets.open(path)

    fun migrateBundled() {
        synchronized(installationLock) {
            // Runs only when some manifest file is not yet imported and every manifest path exists
            // as a non-empty asset.
            if (isInstalled() || !entries.keys.all(::bundled)) return
            stageInstallation { staging ->
                entries.forEach { (path, entry) -> context.assets.open(path).use { stageFile(staging, path, entry, it) } }
            }
        }
    }

    fun install(input: InputStream) {
        synchronized(installationLock) {
            stageInstallation(replace = true) { staging ->
                val missing = entries.toMutableMap()
                // Every parent directory prefix of a manifest path, e.g. "models/" and "models/det/".
                val directories = entries.keys.flatMap { path ->
                    path.indices.filter { path[it] == '/' }.map { path.substring(0, it + 1) }
                }.toMutableSet()
                // A file entry must be a manifest path not seen before, because it is removed from
                // missing on first use; a duplicate or unknown name therefore fails. A directory
                // entry must be one of the prefixes above, may be used once, and must have no
                // content.
                ZipInputStream(input.buffered()).use { stream ->
                    while (true) {
                        val header = stream.nextEntry ?: break
                        if (header.isDirectory) {
                            require(directories.remove(header.name) && stream.read() == -1) {
                                "\u8d44\u6e90\u5305\u5305\u542b\u65e0\u6cd5\u8bc6\u522b\u7684\u76ee\u5f55\u3002"
                            }
                            continue
                        }
                        val entry = requireNotNull(missing.remove(header.name)) {
                            "\u8bf7\u9009\u62e9\u4e0e\u672c\u7248\u672c\u5339\u914d\u7684\u5de5\u5177\u7bb1\u8d44\u6e90\u5305 ZIP\u3002"
                        }
                        stageFile(staging, header.name, entry, stream)
                    }
                }
                // Every manifest path must have appeared in the ZIP, otherwise the staged copy is
                // thrown away.
                require(missing.isEmpty()) {
                    "\u8d44\u6e90\u5305\u7f3a\u5c11\u6587\u4ef6\uff0c\u8bf7\u9009\u62e9\u5b8c\u6574\u7684\u5de5\u5177\u7bb1\u8d44\u6e90\u5305 ZIP\u3002"
                }
            }
        }
    }

    private fun isInstalled(): Boolean = entries.keys.all { imported(it) != null }

    private fun stageInstallation(replace: Boolean = false, populate: (File) -> Unit) {
        directory.mkdirs()
        // Staging directories left behind by an interrupted run are removed first.
        directory.listFiles { file -> file.name.startsWith("import-") }?.forEach(File::deleteRecursively)
        val staging = Files.createTempDirectory(directory.toPath(), "import-").toFile()
        try {
            populate(staging)
            // With replace and an existing install, files move one by one over their old copies.
            // Otherwise any old directory is deleted and the whole staging directory becomes the
            // installed one.
            if (replace && installed.isDirectory) entries.keys.forEach { path ->
                val destination = File(installed, path).apply { parentFile?.mkdirs() }
                Files.move(
                    File(staging, path).toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } else {
                check(!installed.exists() || installed.deleteRecursively())
                Files.move(staging.toPath(), installed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
        } catch (throwable: Throwable) {
            // On failure the staging copy is deleted and the same error is passed on to the
            // caller.
            staging.deleteRecursively()
            throw throwable
        }
        staging.deleteRecursively()
    }

    @Throws(FileNotFoundException::class)
    private fun stageFile(staging: File, path: String, entry: Entry, input: InputStream) {
        val output = File(staging, path)
        output.parentFile?.mkdirs()
        val digest = sha256()
        DigestOutputStream(output.outputStream().buffered(), digest).use { input.copyBounded(it, entry.size) }
        // Both checks use the bytes actually written: the DigestOutputStream hashes what passes
        // through it, and the length is read back from the file.
        require(output.length() == entry.size && hex(digest.digest()) == entry.sha256) {
            "\u8d44\u6e90\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u53d6\u5f97\u4e0e\u672c\u7248\u672c\u5339\u914d\u7684\u8d44\u6e90\u5305\u3002"
        }
    }

    private data class Entry(val size: Long, val sha256: String)

    private companion object {
        /**
         * The lock lives in the companion, so installs from separate instances are serialised too.
         */
        val installationLock = Any()

        fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

        /**
         * Gives two lowercase digits per byte, which is 64 characters for a SHA-256. Manifest
         * hashes are compared as exact strings, so they must be lowercase.
         */
        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
