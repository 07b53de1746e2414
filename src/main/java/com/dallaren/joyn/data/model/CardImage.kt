/*
 * Builds a jpg data URI from base64 data and makes sure the file name ends in ".jpg".
 */
package com.dallaren.joyn.data.model

class CardImage(base64Image: String, inFile: String, fileType: String) {
    var fileName: String
    val FileType: String? = fileType
    val ImageAsBase64String: String

    init {
        var name = inFile
        // For example, "card" becomes "card.jpg" and "card.png" becomes "card.png.jpg".
        name = when {
            name.endsWith(".jpg") -> name
            else -> "$name.jpg"
        }
        fileName = name
        ImageAsBase64String = "data:image/jpg;base64,${base64Image}"
    }
}
