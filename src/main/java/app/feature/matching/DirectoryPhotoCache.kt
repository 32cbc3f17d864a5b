/*
 * Caches photo bytes per scope, photo id and variant in a byte-bounded LRU map backed by files
 * under root. get falls back to a disk file under a day old and promotes it into memory; put fills
 * both and trims the directory. Public methods lock the instance, which remember relies on.
 */
package app.feature.matching

import java.io.File
import java.security.MessageDigest

class DirectoryPhotoCache(private val root: File) {
    // Access-ordered map, so the first entry is always the least recently used one.
    private val memory = LinkedHashMap<String, ByteArray>(16, .75f, true)
    private var memoryBytes = 0

    @Synchronized
    fun get(scope: String, photoId: Long, variant: String): ByteArray? {
        if (scope.isBlank()) return null
        val key = key(scope, photoId, variant)
        memory[key]?.let { return it }
        val file = File(root, key)
        if (!file.isFile || file.length() > MaxImageBytes || System.currentTimeMillis() - file.lastModified() > TtlMillis) return null
        // Size is checked again on the bytes actually read, and any read failure counts as a miss.
        val bytes = runCatching { file.readBytes().takeIf { it.size <= MaxImageBytes } }.getOrNull() ?: return null
        remember(key, bytes)
        return bytes
    }

    @Synchronized
    fun put(scope: String, photoId: Long, variant: String, bytes: ByteArray) {
        if (scope.isBlank() || bytes.size > MaxImageBytes) return
        val key = key(scope, photoId, variant)
        remember(key, bytes)
        runCatching {
            root.mkdirs()
            val temp = File(root, "$key.tmp")
            temp.writeBytes(bytes)
            // The final name appears only after a complete write; a failed rename drops the temp
            // file.
            if (!temp.renameTo(File(root, key))) temp.delete()
            // Oldest files first, deleted until the directory fits the disk budget.
            val files = root.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }.orEmpty()
            var total = files.sumOf { it.length() }
            for (file in files) {
                if (total <= MaxDiskBytes) break
                val size = file.length()
                // A failed delete leaves total unchanged, so the loop moves on to the next oldest
                // file.
                if (file.delete()) total -= size
            }
        }
    }

    @Synchronized fun clear() { memory.clear(); memoryBytes = 0; root.listFiles()?.forEach { it.delete() } }

    private fun remember(key: String, bytes: ByteArray) {
        // Removing first keeps a re-put key from being counted twice.
        memory.remove(key)?.let { memoryBytes -= it.size }
        memory[key] = bytes
        memoryBytes += bytes.size
        // Evicts least recently used entries until at most 8 MiB remain, so one 8 MiB image can
        // fit alone.
        while (memoryBytes > MaxMemoryBytes) {
            val eldest = memory.entries.iterator().next()
            memoryBytes -= eldest.value.size
            memory.remove(eldest.key)
        }
    }

    private fun key(scope: String, photoId: Long, variant: String): String {
        // The hex SHA-256 of the joined parts names both the map entry and the file.
        val digest = MessageDigest.getInstance("SHA-256").digest("$scope|$photoId|$variant".toByteArray()); return digest.joinToString("") { "%02x".format(it) }
    }

    private companion object { const val MaxMemoryBytes = 8 * 1024 * 1024; const val MaxDiskBytes = 32 * 1024 * 1024; const val MaxImageBytes = 8 * 1024 * 1024; const val TtlMillis = 24 * 60 * 60 * 1_000L }
}
