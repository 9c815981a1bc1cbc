/*
 * Holds three mutable string fields, each defaulting to empty, named like PhotosKey's constants.
 */
package com.pelleria.assess.entity

data class Photos(
    var idPhotos:String = "",
    var recentPhoto:String = "",
    var servePhotos:String = ""
)
