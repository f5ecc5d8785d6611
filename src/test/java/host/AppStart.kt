package host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (not a test; surefire runs it only when named): the stand-in server up, the
 * app launched and run for -Dstart.seconds, then the screen's texts printed and a PNG saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = AppHost.withServer {
        val seconds = System.getProperty("start.seconds", "30").toLong()
        AppHost.launch()
        AppHost.pump(seconds * 1000)
        // -Dstart.picture=<file>: the picture shown to the cameras for 10 s
        System.getProperty("start.picture")?.let { android.graphics.BitmapFactory.decodeFile(it) }
            ?.let { picture -> AppHost.pump(10_000) { AppHost.showPicture(picture); false } }
        println("=== screen (restarts: ${AppHost.restarts}) ===")
        AppHost.texts().forEach { println(it) }
        val png = File(System.getProperty("start.png", "target/start.png"))
        AppHost.screenshot(png)
        println("=== saved ${png.absolutePath} ===")
    }
}
