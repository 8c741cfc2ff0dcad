// Host runner, not a test: the Home Node stand-in on a loopback port (-Dhomenode.port, default any
// free one), then ModForgeApplication and MainActivity under Robolectric with native graphics; prints
// the screen's text and the stand-in's URL, and writes the screen to target/screen.png.
package live.matrixminds.modforge.host

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import live.matrixminds.modforge.ui.AppTestSupport
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHostRun : AppTestSupport() {
    @Test fun run() {
        waitUntil(5_000) { allText().isNotBlank() }
        println("Home Node stand-in: ${node.url}\n--- screen text ---\n${allText()}\n---")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${file.absolutePath}")
    }
}
