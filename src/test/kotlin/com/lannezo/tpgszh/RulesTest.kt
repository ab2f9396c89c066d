/*
 * Checks utility rules that need no screen. These are the map from the function label in
 * SaveUtil.sdkType to the handle type sent to the service, and the size and price formatting of
 * FileUtil and StringUtil. They also cover OkHttpUtils' handling of a reply cut off mid-body, and
 * how ZipUtils.unzipFile treats folders and entries that leave the target folder. Each test builds
 * its own input, such as a one-shot loopback server or a temporary folder of zips.
 */
package com.lannezo.tpgszh

import com.lannezo.tpgszh.utils.FileUtil
import com.lannezo.tpgszh.utils.OkHttpUtils
import com.lannezo.tpgszh.utils.SaveUtil
import com.lannezo.tpgszh.utils.StringUtil
import com.lannezo.tpgszh.utils.ZipUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

class RulesTest : AppTest() {

    @Test
    fun sdkTypeGivesTheServiceHandleType() {
        // Setter and property syntax must reach the same stored label. An unknown label gives
        // null, not a default type.
        SaveUtil.setSdkType("PDF转Word")
        assertEquals("pdf2word", SaveUtil.sdkHandleType)
        SaveUtil.sdkType = "PDF转图片"
        assertEquals("pdf2img", SaveUtil.getSdkHandleType())
        SaveUtil.setSdkType("CAD版本转换")
        assertEquals("cadversion", SaveUtil.sdkHandleType)
        SaveUtil.sdkType = "不存在的功能"
        assertNull(SaveUtil.sdkHandleType)
    }

    @Test
    fun sizesAndMoneyAreFormatted() {
        // Sizes below 1024 stay in bytes with no decimals. From 1024 up, each unit divides by 1024
        // and shows two decimals; for example, 5 × 1048576 + 262144 = 5505024 bytes gives 5.25MB.
        assertEquals("1023B", FileUtil.FormetFileSize(1023))
        assertEquals("1.00KB", FileUtil.FormetFileSize(1024))
        assertEquals("1.50KB", FileUtil.FormetFileSize(1536))
        assertEquals("5.25MB", FileUtil.FormetFileSize(5L * 1024 * 1024 + 256 * 1024))
        assertEquals("2.00GB", FileUtil.FormetFileSize(2L * 1024 * 1024 * 1024))
        // Trailing zeros after the point are dropped, and the point too when nothing is left after
        // it. Text that is not a number comes back unchanged.
        assertEquals("30", StringUtil.ifMoney("30.00"))
        assertEquals("9.9", StringUtil.ifMoney("9.90"))
        assertEquals("100", StringUtil.ifMoney("100.00"))
        assertEquals("免费", StringUtil.ifMoney("免费"))
    }

    @Test
    fun aReplyCutOffMidBodyEndsInOnError() {
        // Uses a free loopback port with a backlog of one; the thread below answers exactly one
        // connection.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread {
            server.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) Unit }
                // Declares 100 body bytes but sends only 10 and then closes, so the client's read
                // of the body ends early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"status\":".toByteArray())
            }
        }.start()
        var error: String? = null
        OkHttpUtils.getInstance().getJson("http://127.0.0.1:${server.localPort}/", emptyMap<String, String>(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) = fail("a cut-off reply was taken: $data")
            override fun onError(meg: String?) { error = meg ?: "" }
        })
        // onError must be reached. A null message is stored as "", so the wait still ends.
        waitFor("the error", 10_000) { error != null }
        server.close()
    }

    @Test
    fun unzipKeepsFoldersAndRefusesEscapingEntries() {
        val dir = Files.createTempDirectory("unzip").toFile()
        fun zip(name: String, vararg entries: String) = File(dir, name).apply {
            ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write(it.toByteArray()); z.closeEntry() } }
        }
        val out = File(dir, "out")
        // a/ and empty/ are folder entries, so empty must come out as a directory even though no
        // file lies in it.
        assertTrue(ZipUtils.unzipFile(zip("ok.zip", "a/", "a/b/c.txt", "top.txt", "empty/").path, out.path + "/"))
        assertEquals("a/b/c.txt", File(out, "a/b/c.txt").readText())
        assertEquals("top.txt", File(out, "top.txt").readText())
        assertTrue(File(out, "empty").isDirectory)

        val evil = File(dir, "evil")
        try {
            // Both entries climb out with "..". The second also checks that evil-x, whose name
            // starts with evil, is not taken as lying inside evil.
            ZipUtils.unzipFile(zip("bad.zip", "../x", "../evil-x/y").path, evil.path)
            fail("an entry outside the folder was accepted")
        } catch (e: IOException) {
        }
        // The refusal must come before anything is written outside the target.
        assertFalse(File(dir, "x").exists())
        assertFalse(File(dir, "evil-x/y").exists())
    }
}
