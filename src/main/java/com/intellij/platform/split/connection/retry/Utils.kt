/*
 * A memberless class whose private constructor blocks instantiation from outside.
 */
package com.intellij.platform.split.connection.retry

class Utils private constructor()
