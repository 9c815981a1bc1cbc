package com.pelleria.assess.ui.screen

/*
* Separate object to decide type for item
* */
class ItemTypeFunction(private val items: List<Any>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an out-of-range index still throws. Every row gets the same
        // null type.
        items[index]
        return null
    }
}
