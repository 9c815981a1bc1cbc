package com.pelleria.assess.ui.screen

/**
 * Turns an index into the content type of the pair at that index. The index must be within items.
 */
class ItemContentTypeLambda(private val contentType: (Any?) -> Any?,private val items: List<Pair<String, String>>):(Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
