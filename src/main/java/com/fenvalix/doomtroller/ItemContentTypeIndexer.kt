/*
 * Turns a per-item content-type function into one taking a list index.
 */
package com.fenvalix.doomtroller

class ItemContentTypeIndexer(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
