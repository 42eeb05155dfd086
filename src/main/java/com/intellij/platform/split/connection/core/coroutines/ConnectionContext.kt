package com.intellij.platform.split.connection.core.coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The context connection work is launched in. */
fun connectionContext(): CoroutineContext = Dispatchers.IO + CoroutineName("connection")
