/*
 * Decides whether a Compose layout node paints nothing but a solid fill over its full bounds,
 * using reflection on internal Compose node classes. paintsSolidFill walks the node's modifier
 * chain and rejects it if any node delegates, if any drawing node is not a background modifier, or
 * if any modifier has extra data or a size that differs from the node's. It then replays the
 * remaining draw nodes onto a recording canvas and lets the recorder decide. The draws go through
 * a proxy scope that drops child content, so only the modifiers' own drawing is recorded.
 */
// CanvasDrawScope.drawParams is internal to Compose.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brimelio.android.replay

import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Resolved on first use without synchronization, so these handles expect single-threaded access;
 * Class.forName and getMethod throw if the internal class or method is absent.
 */
private val drawModifierNode by lazy(LazyThreadSafetyMode.NONE) { Class.forName("androidx.compose.ui.node.DrawModifierNode") }
private val delegatingNode by lazy(LazyThreadSafetyMode.NONE) { Class.forName("androidx.compose.ui.node.DelegatingNode") }
private val drawModifierNodeDraw by lazy(LazyThreadSafetyMode.NONE) { drawModifierNode.getMethod("draw", ContentDrawScope::class.java) }
private val backwardsCompatNode by lazy(LazyThreadSafetyMode.NONE) { Class.forName("androidx.compose.ui.node.BackwardsCompatNode") }
private val backwardsCompatNodeElement by lazy(LazyThreadSafetyMode.NONE) { backwardsCompatNode.getMethod("getElement") }
private val drawBehindNode by lazy(LazyThreadSafetyMode.NONE) { Class.forName("androidx.compose.ui.draw.DrawBackgroundModifier") }

private val layoutNode by lazy(LazyThreadSafetyMode.NONE) { Class.forName("androidx.compose.ui.node.LayoutNode") }
private val layoutNodeLayoutDirection by lazy(LazyThreadSafetyMode.NONE) { layoutNode.getMethod("getLayoutDirection") }
private val layoutNodeDensity by lazy(LazyThreadSafetyMode.NONE) { layoutNode.getMethod("getDensity") }

internal fun LayoutInfo.paintsSolidFill(): Boolean {
    // Without access to the node chain, nothing can be proven solid.
    val nodeChainAccess = nodeChain() ?: return false
    // Starts at the head and follows child links until one returns null, which ends the sequence.
    val nodes = generateSequence(nodeChainAccess.head(nodeChainAccess.nodes(this))) { nodeChainAccess.child(it) }.toList()
    val drawNodes = nodes.filter { it.draws() }

    // One delegating node anywhere in the chain gives false, even if it does not draw.
    if (nodes.any { delegatingNode.isInstance(it) }) {
        return false
    }

    // With no drawing nodes, this check passes because all() is true on an empty list, and the
    // recorder decides.
    if (!drawNodes.all { drawBehindNode.isInstance(it) }) {
        return false
    }

    // For a 100x40 node, a modifier whose coordinates measure 80x20 fails this check.
    if (!modifierInfo.all { it.extra == null && it.coordinates.size == IntSize(width, height) }) {
        return false
    }

    val recorder = SolidFillRecorder(width, height)
    val density = layoutNodeDensity(this) as Density
    val layoutDirection = layoutNodeLayoutDirection(this) as LayoutDirection
    val drawScope = CanvasDrawScope()
    val params = drawScope.drawParams
    val prevDensity = params.density
    val prevLayoutDirection = params.layoutDirection
    val prevCanvas = params.canvas
    val prevSize = params.size

    drawScope.drawParams.density = density
    drawScope.drawParams.layoutDirection = layoutDirection
    drawScope.drawParams.canvas = recorder
    // Sizing the scope to the recorder means full-size draws cover exactly the node's bounds.
    drawScope.drawParams.size = Size(recorder.width, recorder.height)

    recorder.save()
    val targetScope = drawScope.withoutContent()
    drawNodes.forEach {
        // Nodes draw in chain order, each through the proxy scope.
        drawModifierNodeDraw(it, targetScope)
    }
    recorder.restore()
    drawScope.drawParams.density = prevDensity
    drawScope.drawParams.layoutDirection = prevLayoutDirection
    drawScope.drawParams.canvas = prevCanvas
    drawScope.drawParams.size = prevSize

    return recorder.isSolidFill()
}

/**
 * A BackwardsCompatNode counts only when the element it wraps is itself a DrawModifier.
 */
private fun Any.draws(): Boolean =
    drawModifierNode.isInstance(this) &&
        (
            !backwardsCompatNode.isInstance(this) ||
                backwardsCompatNodeElement(this) is DrawModifier
        )

private fun DrawScope.withoutContent(): ContentDrawScope =
    Proxy.newProxyInstance(
        ContentDrawScope::class.java.classLoader,
        arrayOf(ContentDrawScope::class.java),
    ) { _, method, args ->
        if (method.declaringClass == ContentDrawScope::class.java) {
            // Calls declared by ContentDrawScope itself, such as drawContent, do nothing and
            // return null.
            null
        } else {
            try {
                method.invoke(this, *(args ?: emptyArray()))
            } catch (e: InvocationTargetException) {
                // Rethrows the exception from the wrapped scope so callers do not see the
                // reflection wrapper.
                throw e.targetException
            }
        }
    } as ContentDrawScope
