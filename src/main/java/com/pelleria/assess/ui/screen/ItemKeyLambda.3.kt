package com.pelleria.assess.ui.screen

/** Maps an index to the key of the item at that index. */
internal class ItemKeyLambda(
  private val key: (index: Int, item: Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  /**
   * Throws for an index outside items.
   */
  override fun invoke(index: Int): Any = key(index, items[index])
}
