/*
 * Switches views between visible and gone, with View extensions that do the same, and joins bytes
 * into a string.
 */
package app.checkout

import android.view.View

object ViewUtils {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    /**
     * Hidden views take no space: the fragment tests for View.GONE.
     */
    fun hide(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Joins the text ByteToHexFormatter gives for each byte, with no separator.
     */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("", transform = ByteToHexFormatter)
}

fun View.show() = ViewUtils.show(this)

fun View.hide() = ViewUtils.hide(this)
