/*
 * Tests the replay helpers that read Compose layouts: collectComposeImageRects, hasChildLayouts
 * and paintsSolidFill. The compose helper sets the content in a real activity and idles the main
 * looper so composition and layout finish. It then reaches the internal root layout by reflection
 * and returns the children of the single top-level Box. Each child of that Box is a fixed 30x40
 * node placed at (10, 20), so expected rectangles can be written out by hand.
 */
package com.brimelio.android.replay

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes painters and draw calls run for real, which both image detection and
 * fill detection inspect.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposeLayoutsTest {
    /** A layout that sizes its children 30x40 and places all but the last [unplaced] at (10, 20). */
    @Composable
    private fun Box(modifier: Modifier = Modifier, unplaced: Int = 0, content: @Composable () -> Unit = {}) =
        Layout(content, modifier) { measurables, constraints ->
            val placeables = measurables.map { it.measure(Constraints.fixed(30, 40)) }
            // The parent takes the full incoming size, so its own position does not shift the
            // fixed child offset.
            layout(constraints.maxWidth, constraints.maxHeight) {
                // With unplaced = 1, the last child is measured but never placed.
                placeables.dropLast(unplaced).forEach { it.place(10, 20) }
            }
        }

    /**
     * Reads the internal children getter by its Kotlin-mangled JVM name, so a rename inside
     * Compose UI breaks this at run time.
     */
    private val LayoutInfo.children get() = javaClass.getMethod("getChildren\$ui_release").invoke(this) as List<LayoutInfo>

    /** Composes [content] in an activity and returns the view and the layouts under the root. */
    private fun compose(content: @Composable () -> Unit): Pair<ComposeView, List<LayoutInfo>> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ComposeView(activity).apply { setContent(content) }
        activity.setContentView(view)
        shadowOf(Looper.getMainLooper()).idle()
        // The ComposeView's first child is the Compose owner view, whose getRoot returns the root
        // layout node.
        val owner = view.getChildAt(0)
        val root = owner.javaClass.getMethod("getRoot").invoke(owner) as LayoutInfo
        // The root has exactly one child, the outer Box; single() fails if composition produced
        // anything else.
        return view to root.children.single().children
    }

    @Test
    fun collectsRectanglesOfBitmapImages() {
        val image = Modifier.paint(BitmapPainter(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).asImageBitmap()))
        val (view, layouts) = compose {
            Box(unplaced = 1) {
                Box(image)
                Box(Modifier.paint(ColorPainter(Color.Red)))
                Box(Modifier.paint(rememberVectorPainter(ImageVector.Builder(defaultWidth = 4.dp, defaultHeight = 4.dp, viewportWidth = 4f, viewportHeight = 4f).build())))
                Box { Box(image) }
                Box { Box(image) }
            }
        }
        val rects = mutableListOf<Rect>()
        val root = layouts[0].parentInfo!!
        // Of the five children, only the first yields a rect. The colour and vector painters are
        // not bitmaps. The image nested in layouts[3] adds nothing once layouts[3] is in the
        // passed set. The fifth child was never placed.
        collectComposeImageRects(root, setOf(layouts[3]), rects)
        val origin = IntArray(2).also { view.getLocationInWindow(it) }
        // Worked: the first child sits at (10, 20) with size 30x40, giving (10, 20, 40, 60),
        // shifted by the ComposeView's window origin.
        assertEquals(listOf(Rect(origin[0] + 10, origin[1] + 20, origin[0] + 40, origin[1] + 60)), rects)
        // The Box wrapping another Box has child layouts; the leaf image Box has none.
        assertEquals(listOf(true, false), listOf(layouts[3].hasChildLayouts(), layouts[0].hasChildLayouts()))
    }

    @Test
    fun tellsSolidFills() {
        val (_, layouts) = compose {
            Box {
                Box(Modifier.drawBehind { drawRect(Color.Red) })
                Box(Modifier.drawBehind { drawRect(Color.Red, size = Size(30f, 39f)) })
                Box(Modifier.drawBehind { drawRect(Color.Red); drawRect(Color.Blue) })
                Box(Modifier.drawBehind { drawRect(Color.Red.copy(alpha = 0.5f)) })
                Box(Modifier.drawBehind { drawRect(Color.Red); drawCircle(Color.Red, 5f) })
                Box(Modifier.drawBehind { drawRect(Color.Red) }.paint(ColorPainter(Color.Red)))
                Box()
            }
        }
        // Only one opaque rect covering the whole 30x40 node counts. The 30x39 rect leaves a row
        // bare, and the second rect, half alpha, extra circle, extra painter and empty Box each
        // fail.
        assertEquals(listOf(true, false, false, false, false, false, false), layouts.map { it.paintsSolidFill() })
    }
}
