package com.pelleria.assess.ui.screen

/**
 * Gives every item the same content type, so all rows can reuse each other's compositions.
 */
internal class SharedItemContentType<T>(private val items: List<T>) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                // every item shares the default (null) content type; reading items[index] still
                // throws for an out-of-range index
                items[index]
                return null
            }
        }

/**
 * Turns an index into the content type of the pair at that index. The index must be within items.
 */
class PairItemContentType(private val contentType: (Any?) -> Any?,private val items: List<Pair<String, String>>):(Int) -> Any? {
    /**
     * contentType receives the pair itself, not its index. An index outside items throws before
     * contentType runs.
     */
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
