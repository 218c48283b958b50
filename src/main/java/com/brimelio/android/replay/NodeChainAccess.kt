package com.brimelio.android.replay

import java.lang.reflect.Method

/**
 * The reflected accessors of a layout's modifier node chain: [nodes] gives a layout's chain,
 * [head] the chain's first node and [child] the node after a node.
 */
internal class NodeChainAccess(val nodes: Method, val head: Method, val child: Method)
