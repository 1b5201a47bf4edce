/*
 * Launches the app through its launcher intent under Robolectric, prints every text in the main
 * screen's semantics tree, and saves a screenshot of the window as a PNG. It makes no assertions.
 * It fails only if there is no launch intent or the launch throws. The tall screen in the config
 * qualifiers gives the whole main list room to lay out.
 */
package com.aldato.app

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * No es una prueba: arranca la app como lo haria el lanzador de Android, con Robolectric en el
 * papel del telefono, imprime los textos de la pantalla principal y la guarda en
 * target/main-screen.png. Se ejecuta con `mvn test -Dtest=StartApp` (ver README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    /**
     * The rule is empty because ActivityScenario launches the activity. The rule only reads its
     * composition and waits for it to go idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // requireNotNull turns a missing launcher activity into an immediate failure instead of a
        // null launch.
        val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        ActivityScenario.launch<Activity>(launch).use { scenario ->
            scenario.onActivity { println("Actividad de inicio: ${it.javaClass.name}") }
            // Lets composition and layout settle, so the tree read below holds the first complete
            // frame.
            compose.waitForIdle()
            // The unmerged tree keeps texts inside merged nodes, such as button labels, as
            // separate nodes, so each one is printed.
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            val png = File("target/main-screen.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap matches the decor view's own size. NATIVE graphics mode makes draw
                // produce real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Captura: ${png.absolutePath}")
        }
    }

    private fun printTexts(node: SemanticsNode) {
        // Text holds a list of strings per node. Editable text is printed in brackets so fields
        // stand apart from labels.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
        // Depth-first recursion, so the output follows the tree's order.
        node.children.forEach(::printTexts)
    }
}
