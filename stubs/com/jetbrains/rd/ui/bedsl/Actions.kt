// Stand-in for the host's UI DSL action controls (com.jetbrains.rd.ui.bedsl): a button and a link whose action
// runs on a click while the lifetime lives.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun button(text: String, lifetime: Lifetime, action: () -> Unit): BeButton = BeButton(text, lifetime, action)

fun link(text: String, lifetime: Lifetime, action: () -> Unit): BeLink = BeLink(text, lifetime, action)
