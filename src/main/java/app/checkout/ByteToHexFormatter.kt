/*
 * Formats one byte as two lowercase hex digits, for example 10 as "0a".
 */
package app.checkout

object ByteToHexFormatter : (Byte) -> String {
    override fun invoke(byte: Byte): String {
        return String.format("%02x", byte)
    }
}
