/*
 * Extracts each entry of a zip under a base directory and throws at the first entry whose
 * canonical path lies outside it. Entries written before that stay on disk, and existing files are
 * overwritten.
 */
package com.lannezo.tpgszh.utils

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ZipUtils {
    // unpacks the zip into outDir; an entry that would land outside outDir fails it
    @Throws(IOException::class)
    fun unzipFile(zipPath: String, outDir: String): Boolean {
        val base = File(outDir).canonicalFile
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val target = File(base, entry.name).canonicalFile
                // Canonical paths resolve "..", and the added separator keeps a sibling such as
                // "out2" from passing as inside "out".
                if (!target.path.startsWith(base.path + File.separator)) throw IOException("bad entry ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        return true
    }
}
