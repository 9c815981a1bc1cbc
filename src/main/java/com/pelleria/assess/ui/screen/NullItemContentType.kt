package com.pelleria.assess.ui.screen

// Default per-item content type: none
internal object NullItemContentType : (Any?) -> Nothing? {
     /**
      * Ignores its argument, so every item gets the same null type.
      */
     override fun invoke(p1: Any?): Nothing? = null
    }
