/*
 * Guesses whether the app runs on an emulator by ORing many independent signs. These are Build
 * fields with names tied to SDK images and emulator products, system properties read through
 * SystemPropertyReader, emulator files on disk, a Goldfish line in /proc/cpuinfo, a network
 * interface named eth0, and the output of netcfg. One positive sign is enough, so a real device
 * that matches any single test, such as test-keys in Build.TAGS, is reported too. The tests run
 * left to right and stop at the first hit, so the file and process reads run only when every Build
 * test fails.
 */
package app.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.net.NetworkInterface
import java.net.SocketException

object EmulatorDetector {

    fun isEmulator(context: Context): Boolean {
        // Substring tests such as MODEL containing "sdk" or BOARD containing "unknown" match those
        // letters anywhere in the value, which widens the check at the cost of false positives.
        return (Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("droid4x")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || "sdk_x86" == Build.PRODUCT
                || "vbox86p" == Build.PRODUCT
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || "vbox86" == Build.HARDWARE
                || Build.BOARD.contains("unknown")
                || Build.BOARD.contains("nox")
                || Build.BOOTLOADER.contains("nox")
                || Build.HARDWARE.contains("nox")
                || Build.PRODUCT.contains("nox")
                || Build.SERIAL.contains("nox")
                || Build.ID.contains("FRF91")
                || Build.MANUFACTURER.contains("unknown")
                || Build.SERIAL == null
                || Build.TAGS.contains("test-keys")
                || Build.USER.contains("android-build"))
                || "goldfish" == Build.HARDWARE
                || "ranchu" == Build.HARDWARE
                || "generic" == Build.DEVICE
                || "1" == SystemPropertyReader["ro.kernel.qemu"]
                || "1" == SystemPropertyReader["ro.boot.qemu"]
                || "0" == SystemPropertyReader["ro.secure"]
                || cpuInfoHasGoldfish()
                || File("/init.goldfish.rc").exists()
                || File("/sys/qemu_trace").exists()
                || File("/system/bin/qemud").exists()
                || hasEth0Interface()
                || hasEmulatorNetworkConfig(context)
    }

    private fun cpuInfoHasGoldfish(): Boolean {
        return try {
            // use closes the reader even when return true leaves the lambda early. A missing or
            // unreadable file counts as no match.
            BufferedReader(FileReader("/proc/cpuinfo")).use { input ->
                var line = input.readLine()

                while (line != null) {
                    if (line.contains("Goldfish")) {
                        return true
                    }

                    line = input.readLine()
                }

                false
            }
        } catch (e: Exception) {
            false
        }

    }

    private fun hasEth0Interface(): Boolean {
        return try {
            // Any interface named eth0 counts, whether it is up or not. A SocketException counts
            // as no match.
            val interfaces = NetworkInterface.getNetworkInterfaces()

            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()

                if (networkInterface.name == "eth0") {
                    return true
                }
            }

            false
        } catch (e: SocketException) {
            false
        }

    }

    private fun hasEmulatorNetworkConfig(context: Context): Boolean {
        // Without the INTERNET permission this check reports false and starts no process.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            return false
        }

        val result = StringBuilder()
        val processBuilder: ProcessBuilder
        var process: Process? = null
        try {
            processBuilder = ProcessBuilder("/system/bin/netcfg")
            val directory = File("/system/bin/")
            processBuilder.directory(directory)
            processBuilder.redirectErrorStream(true)
            process = processBuilder.start()
            val stream = process.inputStream
            val buffer = ByteArray(1024)
            var read = 0
            // Reads the output in 1024-byte chunks until end of stream. Each chunk is decoded on
            // its own with the default charset.
            while (stream.read(buffer).also { read = it } != -1) result.append(String(buffer, 0, read))
            stream.close()
        } catch (e: Exception) {
            // Ignored: whatever output was read so far is still inspected
        } finally {
            // Destroying the process also closes its streams, when reading failed.
            process?.destroy()
        }

        val netData = result.toString()

        // Empty output, for example when netcfg is missing and start throws, gives false.
        if (!TextUtils.isEmpty(netData)) {
            val lines = netData.split("\n".toRegex())

            for (line in lines) {
                if ((line.contains("wlan0") || line.contains("tunl0") || line.contains("eth0")) && line.contains("10.0.2.15")) {
                    return true
                }
            }

            return false

        } else {

            return false
        }

    }
}
