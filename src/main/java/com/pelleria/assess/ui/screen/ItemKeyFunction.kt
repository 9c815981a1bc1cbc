package com.pelleria.assess.ui.screen

/*
* Separate object to decide key for item
* */
class ItemKeyFunction(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the list access throws.
     */
    override fun invoke(index: Int) = key(index, items[index])
}
