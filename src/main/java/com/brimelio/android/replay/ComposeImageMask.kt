/*
 * Finds the window rectangles of Compose content that draws image painters, so that content can be
 * masked. The layout tree is walked through a children accessor found by reflection. For each
 * placed layout, every modifier is paired with the node at the same position in the layout's
 * modifier node chain, and both are checked for Painter fields. The children method, the node
 * chain accessors and the per-class painter field lists are all looked up on first use and reused
 * by every later call.
 */
package com.brimelio.android.replay

import android.graphics.Rect
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.boundsInWindow
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Resolved from the class of the first LayoutInfo seen and then reused for every receiver.
 */
private var layoutNodeChildren: Method? = null

private var nodeChainAccess: NodeChainAccess? = null
/**
 * Kept apart from nodeChainAccess so that a resolved null, meaning no node chain, is cached too
 * and the lookup is not repeated.
 */
private var nodeChainResolved = false

// Compose internals are reached reflectively; each list holds the candidate compiled names of one accessor.
private val layoutNodeChildrenNames = listOf("getChildren\$ui", "getChildren\$ui_release", "getChildrenInfo")
private val layoutNodeNodesNames = listOf("getNodes\$ui", "getNodes\$ui_release")
private val nodeChainHeadNames = listOf("getHead\$ui", "getHead\$ui_release")
private val modifierNodeChildNames = listOf("getChild\$ui", "getChild\$ui_release")

private fun LayoutInfo.childrenMethod(): Method =
    layoutNodeChildren ?: findMethod(this::class.java, layoutNodeChildrenNames).also { layoutNodeChildren = it }

/**
 * Returns the first public no-argument method whose name matches, trying names in list order;
 * getMethod also finds inherited public methods.
 */
private fun findMethodOrNull(cls: Class<*>, names: List<String>): Method? {
    for (n in names) {
        try {
            return cls.getMethod(n)
        } catch (_: NoSuchMethodException) {
        }
    }
    return null
}

private fun findMethod(cls: Class<*>, names: List<String>): Method =
    findMethodOrNull(cls, names) ?: throw NoSuchMethodException("${cls.name} has none of $names")

// Whether the running Compose UI has Modifier.Node.
private fun hasModifierNode(): Boolean =
    try {
        Class.forName("androidx.compose.ui.Modifier\$Node")
        true
    } catch (_: ClassNotFoundException) {
        false
    }

// Without a nodes accessor the node chain is skipped, unless Modifier.Node exists, in which case it is required.
private fun findNodeChainAccess(cls: Class<*>): NodeChainAccess? {
    val nodes = findMethodOrNull(cls, layoutNodeNodesNames) ?: return if (hasModifierNode()) {
        throw NoSuchMethodException("${cls.name} has none of $layoutNodeNodesNames")
    } else {
        null
    }
    // Each accessor's class comes from the previous return type: nodes returns the chain, the
    // chain's head returns a modifier node, and that node's type supplies child.
    val nodeChain = nodes.returnType
    val head = findMethod(nodeChain, nodeChainHeadNames)
    val modifierNode = head.returnType
    val child = findMethod(modifierNode, modifierNodeChildNames)
    return NodeChainAccess(nodes, head, child)
}

internal fun LayoutInfo.nodeChain(): NodeChainAccess? {
    if (!nodeChainResolved) {
        nodeChainAccess = findNodeChainAccess(this::class.java)
        nodeChainResolved = true
    }
    return nodeChainAccess
}

internal fun LayoutInfo.hasChildLayouts(): Boolean = (childrenMethod().invoke(this) as List<*>).isNotEmpty()

// Walks the layout tree and records the window bounds of every modifier holding a maskable painter,
// skipping unmasked and unplaced layouts together with their children.
internal fun collectComposeImageRects(root: LayoutInfo, unmaskedLayouts: Set<LayoutInfo>, rects: MutableList<Rect>) {
    val childrenMethod = root.childrenMethod()
    val nodeChainAccess = root.nodeChain()
    // An explicit stack avoids deep recursion. Children are pushed in list order, so the last
    // child is popped and visited first.
    val stack = ArrayDeque<LayoutInfo>().apply { addLast(root) }

    while (stack.isNotEmpty()) {
        val layout = stack.removeLast()
        if (layout in unmaskedLayouts) {
            continue
        }

        // Children are pushed only after both checks, so a skipped layout's whole subtree is
        // skipped with it.
        if (!layout.isPlaced) {
            continue
        }

        layout.collectPainterRects(nodeChainAccess, rects)

        val children = childrenMethod.invoke(layout) as List<*>
        for (child in children) {
            if (child is LayoutInfo) {
                stack.addLast(child)
            }
        }
    }
}

private fun LayoutInfo.collectPainterRects(nodeChainAccess: NodeChainAccess?, rects: MutableList<Rect>) {
    // The node starts at the chain head and stays null when there is no chain access.
    var node = nodeChainAccess?.head?.invoke(nodeChainAccess.nodes.invoke(this))

    for (modifierInfo in modifierInfo) {
        // Modifiers and chain nodes advance in step, so the node at index i is the one checked
        // alongside modifier i.
        if (nodeChainAccess != null && node == null) {
            throw IllegalStateException("Compose modifier node chain is shorter than its modifiers")
        }

        val shouldMask = holdsMaskablePainter(modifierInfo.modifier) ||
            (node != null && holdsMaskablePainter(node))
        if (shouldMask) {
            val coordinates = modifierInfo.coordinates
            if (coordinates.isAttached) {
                val bounds = coordinates.boundsInWindow()
                // Zero-area bounds add nothing. toInt truncates toward zero, so bounds 10.7, 20.2,
                // 30.9, 50.5 become Rect(10, 20, 30, 50).
                if (bounds.width > 0f && bounds.height > 0f) {
                    rects.add(
                        Rect(
                            bounds.left.toInt(),
                            bounds.top.toInt(),
                            bounds.right.toInt(),
                            bounds.bottom.toInt(),
                        ),
                    )
                }
            }
        }

        // Once the chain runs out, node stays null, and with chain access present the next
        // modifier throws above.
        node = if (node != null) nodeChainAccess?.child?.invoke(node) else null
    }
}

/**
 * Keyed by class; it gains one entry per distinct class checked and is never cleared.
 */
private val painterFields = HashMap<Class<*>, List<Field>>()

/**
 * A field holding null or a non-Painter value does not cause masking.
 */
private fun holdsMaskablePainter(target: Any): Boolean = painterFields(target.javaClass)
    .any { (it.get(target) as? Painter)?.shouldMask() == true }

private fun painterFields(cls: Class<*>) = painterFields.getOrPut(cls) {
    // Walks the class and every superclass, because declaredFields lists only a class's own
    // fields; setting isAccessible lets private fields be read.
    generateSequence(cls) { it.superclass }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && Painter::class.java.isAssignableFrom(it.type) }
        .onEach { it.isAccessible = true }
        .toList()
}

// Vector, color and brush painters are not masked.
private fun Painter.shouldMask(): Boolean = this !is VectorPainter &&
    this !is ColorPainter &&
    javaClass.name != "androidx.compose.ui.graphics.painter.BrushPainter"
