/*
 * Holds an id and a name, both mutable strings defaulting to empty.
 */
package com.pelleria.assess.entity

data class Org(
    var id:String = "",
    var name:String = ""
)
