/*
 * Looks up a system property by key through reflection.
 */
package app.security

/**
 * Reads an Android system property through the hidden android.os.SystemProperties; an unset or
 * unreadable property is null.
 */
object SystemPropertyReader {
    operator fun get(key: String): String? = try {
        // Any failure gives null, from a missing class to a non-String result, and so does an
        // empty value.
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, key) as String
    } catch (e: Exception) {
        null
    }?.ifEmpty { null }
}
