package com.pelleria.assess.ui.screen

/**
 * Gives every item the same content type, so all rows can reuse each other's compositions.
 */
private class ItemContentTypeLambda(private val items: List<String>) : (Int) -> Any? {
            override fun invoke(index: Int): Any? {
                // every item shares the default (null) content type
                items[index]
                return null
            }
        }
