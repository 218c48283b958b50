package com.brimelio.android.replay

import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.layout.ModifierInfo

/** The layout's modifiers, each with the coordinates it applies to. */
internal val LayoutInfo.modifierInfo: List<ModifierInfo> get() = getModifierInfo()
