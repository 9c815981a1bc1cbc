package com.pelleria.assess.ui.screen

/** Content type for the item at an index; always null. */
internal class ItemContentTypeLambda(private val items: List<Any?>) :
  (Int) -> Any? {
  /**
   * Reading items[index] still throws for an out-of-range index even though null is returned.
   */
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
