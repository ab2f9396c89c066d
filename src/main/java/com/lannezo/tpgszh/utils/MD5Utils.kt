package com.lannezo.tpgszh.utils

object MD5Utils {
    // the entries sorted by key, as the signature string wants them
    fun sortMap(map: Map<String?, String?>): List<Map.Entry<String?, String?>> =
        map.entries.sortedBy { it.key ?: "" }
}
