/*
 * Turns an index-based key request from a lazy list into a call to the supplied key function,
 * passing the item at that index, and the index itself for IndexedItemKey.
 */
package com.pelleria.assess.ui.screen

internal class IndexedItemKey<T>(
            private val items: List<T>,
            private val key: (Int, T) -> Any
        ) : (Int) -> Any {
            override fun invoke(index: Int): Any {
                return key(index, items[index])
            }
        }

class PairItemKey(private val key: (Any) -> Any,private val items: List<Pair<String, String>>):(Int) -> Any? {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
