/*
 * Turns a per-item key function into one taking a list index.
 */
package com.fenvalix.doomtroller

class ItemKeyIndexer(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
