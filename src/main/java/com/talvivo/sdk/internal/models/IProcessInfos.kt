package com.talvivo.sdk.internal.models

/** The photos of one damage by index, null where none was taken, and their overlay (calque) pictures. */
interface IProcessInfos {
    val maxPictureCount: Int
    val minPictureCount: Int
    fun getPicturePathAt(index: Int): String?
    fun setPicturePathAt(index: Int, path: String)
    fun getCalquePathAt(index: Int): String?
}
