package com.pelleria.assess.ui.screen

/** A no-op (String) -> Unit callback. */
val IgnoreString: (String) -> Unit = {}
