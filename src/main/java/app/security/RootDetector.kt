/*
 * Guesses whether the device is rooted from five signs, checked in order. They are test-keys in
 * Build.TAGS, an su file in a fixed directory list or on PATH, getprop showing ro.debuggable as 1
 * or ro.secure as 0, a system directory mounted read-write, and "which su" printing a path. The
 * first positive sign ends the check. The property and mount checks run a shell command, read its
 * whole output as one string and split it into lines. A failed command or empty output makes that
 * check false.
 */
package app.security

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.NoSuchElementException
import java.util.Scanner

object RootDetector {

    fun isRooted(): Boolean {
        val tags = Build.TAGS
        val hasTestKeys = tags != null && tags.contains("test-keys")

        return hasTestKeys
                || checkSuFile("su")
                || hasDangerousProps()
                || hasRwSystemMount()
                || hasSuBinaryWhich()
    }

    private val suSearchDirs = arrayOf(
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/cache/",
            "/data/",
            "/dev/")

    private fun checkSuFile(fileName: String): Boolean {
        // The fixed list is copied so that PATH entries can be added without changing it. Each
        // PATH entry gets a trailing slash, so "/system/bin" and "/system/bin/" count as one
        // directory.
        val paths = suSearchDirs.toMutableList()

        System.getenv("PATH")?.let {
            if (it.isNotEmpty()) {
                for (path in it.split(":")) {
                    val dir = if (!path.endsWith("/")) "$path/" else path
                    if (!paths.contains(dir))
                        paths.add(dir)
                }
            }
        }

        // For example, a PATH of "/vendor/bin:/system/bin" adds only "/vendor/bin/", since
        // "/system/bin/" is already in the list.
        return paths
                .map { File(it, fileName) }
                .any { it.exists() }
    }

    private val systemDirectories = arrayOf("/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc")

    private val dangerousProps = mapOf("ro.debuggable" to "1", "ro.secure" to "0")

    private fun hasDangerousProps(): Boolean {
        var result = false

        val lines = try {
            Runtime.getRuntime().exec("getprop")?.let { process ->
                try {
                    // "\\A" makes the scanner return the whole stream as one token. An empty
                    // stream throws NoSuchElementException, which is caught below and treated as
                    // no output.
                    Scanner(process.inputStream).use { it.useDelimiter("\\A").next().split("\n") }
                } finally {
                    process.destroy()
                }
            }
        } catch (e: IOException) {
            null
        } catch (e: NoSuchElementException) {
            null
        }

        if (lines != null) {
            for (line in lines) {
                for (key in dangerousProps.keys) {
                    // A line matches when it holds both the key and the bracketed value, as in
                    // "[ro.secure]: [0]". Both tests are plain substring checks on the same line.
                    if (line.contains(key) && line.contains("[${dangerousProps[key]}]")) {
                        result = true
                    }
                }
            }
        }
        return result
    }

    private fun hasRwSystemMount(): Boolean {
        var result = false
        val lines = try {
            Runtime.getRuntime().exec("mount")?.let { process ->
                try {
                    Scanner(process.inputStream).use { it.useDelimiter("\\A").next().split("\n") }
                } finally {
                    process.destroy()
                }
            }
        } catch (e: IOException) {
            null
        } catch (e: NoSuchElementException) {
            null
        }

        if (lines != null) {
            val sdkInt = Build.VERSION.SDK_INT
            for (line in lines) {
                val args = line.split(" ")
                // Lines with too few fields for the expected layout are skipped, and this also
                // drops the empty last line.
                if ((sdkInt <= Build.VERSION_CODES.M && args.size < 4) || (sdkInt > Build.VERSION_CODES.M && args.size < 6))
                    continue
                // Above API level M, a line is read as "dev on /system type ext4 (ro,seclabel)",
                // with the mount point in field 2 and the options in field 5. At M and below, they
                // are fields 1 and 3. In that example, /system has the options ro and seclabel, so
                // there is no match.
                val mountPoint = if (sdkInt > Build.VERSION_CODES.M) args[2] else args[1]
                val mountOptionsStr = if (sdkInt > Build.VERSION_CODES.M) args[5] else args[3]

                for (systemDir in systemDirectories) {

                    if (mountPoint.equals(systemDir, ignoreCase = true)) {
                        val mountOptions = (if (sdkInt > Build.VERSION_CODES.M) mountOptionsStr.replace("(", "").replace(")", "") else mountOptionsStr).split(",")

                        for (opt in mountOptions) {
                            // break leaves only the loop over options, and result stays true.
                            if (opt.equals("rw", ignoreCase = true)) {
                                result = true
                                break
                            }
                        }
                    }
                }
            }
        }

        return result
    }

    private fun hasSuBinaryWhich(): Boolean {
        var process: Process? = null

        return try {
            process = Runtime.getRuntime().exec(arrayOf("which", "su"))

            // Only the first line is read, and any output at all counts as su being found. If exec
            // throws, the result is false.
            val which = BufferedReader(InputStreamReader(process.inputStream)).readLine()

            which != null
        } catch (e: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }
}
