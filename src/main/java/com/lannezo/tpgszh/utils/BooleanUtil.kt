package com.lannezo.tpgszh.utils

import java.io.File

object BooleanUtil {
    // every file below dir, with the extension if one is given
    fun getFilesAllName(dir: String, extension: String? = null): List<String> =
        File(dir).walkTopDown().filter { it.isFile }
            .filter { extension == null || it.name.endsWith(".$extension", true) }
            .map { it.absolutePath }.sorted().toList()
}
