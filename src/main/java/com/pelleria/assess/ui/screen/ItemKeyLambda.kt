package com.pelleria.assess.ui.screen

/**
 * Maps a lazy-list index to a key by passing both the index and the item at that index to key.
 */
private class ItemKeyLambda(
            private val items: List<String>,
            private val key: (Int, String) -> Any
        ) : (Int) -> Any {
            override fun invoke(index: Int): Any {
                // Throws if index is outside items.
                return key(index, items[index])
            }
        }
