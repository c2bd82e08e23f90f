/*
 * Builds map marker bitmaps for route points. Via points get a colored stop drawable with their
 * number drawn on it in white. Every other point is matched to a drawable named "waypoint_icon_"
 * plus a suffix taken from its type, or from its color and number. That drawable is looked up by
 * name at runtime and scaled to 28 by 35 dp. toBitmap and createLabeledIcon serve only the
 * via-point path.
 */
package com.evtevan.navigation.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.evtevan.navigation.R
import com.evtevan.navigation.ian.gpx.RoutePoint
import com.evtevan.navigation.objects.WaypointColor
import com.evtevan.navigation.util.DisplayUtils

class WaypointIconFactory {
    /**
     * The number argument is used only for numbered points whose own number is below 1; via points
     * are labeled with point.number.
     */
    fun createWaypointBitmap(context: Context, point: RoutePoint, number: Int): Bitmap? {
        // via points get a colored stop icon labeled with their number
        if (point.isViaPunt) {
            val res = getColorIconRes(
                point.color
            )
            return createLabeledIcon(context, res, point.number.toString())
        }

        val type = point.type
        var poiName = "waypoint_icon_"

        //Get the resource id of the waypoint icon we want
        // and check if it's a waypoint from the search list or a destination POI
        poiName = when (type) {
            RoutePoint.Type.LOCATION -> poiName + "me"
            RoutePoint.Type.SEARCH -> poiName + "search"
            RoutePoint.Type.DESTINATION -> poiName + "destination"
            RoutePoint.Type.FAVORITE -> poiName + "favorite"
            else -> {
                val color = (point.color ?: WaypointColor.BLUE).asString
                poiName = "$poiName$color"

                // A point's own number from 1 to 200 is kept and anything above 200 becomes 1.
                // Otherwise the argument is used, again mapping values over 200 to 1, so
                // point.number 0 with number 7 gives suffix _7 and point.number 250 gives _1.
                if (point.number >= 1) {
                    "${poiName}_${if (point.number <= 200) point.number else 1}"
                }
                else {
                    "${poiName}_${if (number > 200) 1 else number}"
                }
            }
        }

        // getIdentifier resolves the name built above against drawables in the app package.
        val resourceId = context.resources.getIdentifier(poiName, "drawable", context.packageName)
        val waypointIcon = BitmapFactory.decodeResource(context.resources, resourceId)
        val markerWidth = DisplayUtils.dpToPx(context, 28)
        val markerHeight = DisplayUtils.dpToPx(context, 35)

        // The final false scales without bilinear filtering.
        return Bitmap.createScaledBitmap(waypointIcon, markerWidth, markerHeight, false)
    }

    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            // A BitmapDrawable hands back its own bitmap rather than a copy, so the label is drawn
            // onto that bitmap.
            return drawable.bitmap
        }

        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Any color without its own case, including BLUE, falls back to the blue stop icon.
     */
    private fun getColorIconRes(color: WaypointColor): Int {
        return when (color) {
            WaypointColor.RED -> R.drawable.ic_red_stop
            WaypointColor.ROSE -> R.drawable.ic_rose_stop
            WaypointColor.GREEN -> R.drawable.ic_green_stop
            WaypointColor.YELLOW -> R.drawable.ic_yellow_stop
            else -> R.drawable.ic_blue_stop
        }
    }

    private fun createLabeledIcon(
        context: Context,
        drawableId: Int,
        text: String?
    ): Bitmap {
        val drawable = context.resources.getDrawable(drawableId, null)

        val bitmap = toBitmap(drawable)

        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            textSize = 40f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create("Arial", Typeface.BOLD)
        }

        val canvas = Canvas(bitmap)
        val xPos = (canvas.width / 2) - 10
        // Text size is a fixed 40 px. The baseline is placed so the glyphs center vertically:
        // height 100, ascent -37 and descent 9 give 50 + 14 = 64. The x position sits 10 px left
        // of center.
        val yPos = ((canvas.height / 2) - ((paint.descent() + paint.ascent()) / 2)).toInt()

        canvas.drawText(text!!, xPos.toFloat(), yPos.toFloat(), paint)
        val returnedBitmap = BitmapDrawable(context.resources, bitmap)

        return returnedBitmap.bitmap
    }
}
