/*
 * Lists constants whose names match the Photos properties one to one.
 */
package com.pelleria.assess.entity

enum class PhotosKey {
    idPhotos,recentPhoto,servePhotos
}
