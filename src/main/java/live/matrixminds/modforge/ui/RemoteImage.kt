/*
 * Shows an image from a uri. loadRemoteImage fills state holders on the IO dispatcher with either
 * a ready ImageBitmap or a Drawable, and a Drawable is drawn into a bitmap here. Until one
 * arrives, a PurpleBorder box takes the image's place.
 */
package live.matrixminds.modforge.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import live.matrixminds.modforge.ui.theme.PurpleBorder

/** An image fetched from [uri]; a plain panel stands in while it loads or when it fails. */
@Composable
fun RemoteImage(uri: String, contentDescription: String?, modifier: Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // The holders are keyed on the uri, so a new uri drops the previous image and shows the
    // placeholder again.
    val drawable = remember(uri) { mutableStateOf<Drawable?>(null) }
    val bitmap = remember(uri) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(uri) { mutableStateOf(false) }
    val resolver = LocalContext.current.contentResolver
    LaunchedEffect(uri) { withContext(Dispatchers.IO) { loadRemoteImage(uri, drawable, bitmap, failed, resolver) } }
    val image = bitmap.value ?: drawable.value?.let { d ->
        remember(d) {
            // Drawables without an intrinsic size report -1, and createBitmap rejects sizes of 0
            // or below, so each side is raised to at least 1 pixel. The rasterized bitmap is
            // remembered per drawable.
            Bitmap.createBitmap(d.intrinsicWidth.coerceAtLeast(1), d.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                .also { b -> d.setBounds(0, 0, b.width, b.height); d.draw(Canvas(b)) }.asImageBitmap()
        }
    }
    if (image != null) {
        Image(image, contentDescription, modifier, contentScale = contentScale)
    } else {
        // The placeholder carries the content description in its semantics, so it is still
        // announced while loading or after a failure.
        Box(modifier.background(PurpleBorder).semantics { contentDescription?.let { this.contentDescription = it } })
    }
}
