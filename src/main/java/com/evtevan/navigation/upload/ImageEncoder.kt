/*
 * Reads an image file's dimensions and EXIF orientation, then decodes it, scales it so its longer
 * side is 940 pixels and rotates it per the orientation tag in one matrix transform. It returns
 * the result as a single-line Base64 string of PNG bytes. Images smaller than 940 pixels on their
 * longer side are scaled up to that size as well.
 */
package com.evtevan.navigation.upload

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

fun encodeImageToBase64(file: File): String {
    val options = BitmapFactory.Options()
    // Only the bounds are read here, so outWidth and outHeight are filled without allocating
    // pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.absolutePath, options)

    // Resize to max dimension of 940
    val imageWidth = options.outWidth
    val imageHeight = options.outHeight
    val maxSize = 940

    val widthAdjusted: Int
    val heightAdjusted: Int
    if (imageHeight > imageWidth) {
        heightAdjusted = maxSize
        // The shorter side keeps the aspect ratio and is truncated by toInt: a 2000x3000 portrait
        // gives 626x940.
        widthAdjusted = (maxSize * (imageWidth / imageHeight.toFloat())).toInt()

    } else if (imageWidth > imageHeight) {
        widthAdjusted = maxSize
        heightAdjusted = (maxSize * (imageHeight / imageWidth.toFloat())).toInt()

    } else {
        widthAdjusted = maxSize
        heightAdjusted = maxSize
    }

    // Rotate matrix for EXIF information
    val matrix = Matrix()
    matrix.postScale(widthAdjusted / imageWidth.toFloat(), heightAdjusted / imageHeight.toFloat())

    var rotateDegrees = 0
    val path = file.absolutePath
    val exif = ExifInterface(path)
    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    when(orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> rotateDegrees = 90
        ExifInterface.ORIENTATION_ROTATE_180 -> rotateDegrees = 180
        ExifInterface.ORIENTATION_ROTATE_270 -> rotateDegrees = 270
    }
    val userDidNotRotateImage = orientation == ExifInterface.ORIENTATION_UNDEFINED
    if (!userDidNotRotateImage) {
        // Orientations other than 90, 180 and 270 leave rotateDegrees at 0, so only those three
        // rotate; preRotate puts the rotation ahead of the scale already in the matrix.
        matrix.preRotate(rotateDegrees.toFloat())
    }

    val originalBitmap = BitmapFactory.decodeFile(file.absolutePath)
    val resizedMoment = Bitmap.createBitmap(originalBitmap, 0, 0, imageWidth, imageHeight, matrix, true)

    // Convert moment image to base64 string
    val momentByteStream = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument of 100 has no effect on the output.
    resizedMoment.compress(Bitmap.CompressFormat.PNG, 100, momentByteStream)
    val momentEncodedBytes = momentByteStream.toByteArray()
    resizedMoment.recycle()
    momentByteStream.close()

    // NO_WRAP keeps the encoded string on one line with no inserted line breaks.
    return Base64.encodeToString(momentEncodedBytes, Base64.NO_WRAP)
}
