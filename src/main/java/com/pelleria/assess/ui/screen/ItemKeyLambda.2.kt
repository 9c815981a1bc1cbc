package com.pelleria.assess.ui.screen

/**
 * Turns a list index into the key of the pair at that index. An out-of-range index throws.
 */
class ItemKeyLambda(private val key: (Any) -> Any,private val items: List<Pair<String, String>>):(Int) -> Any? {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
