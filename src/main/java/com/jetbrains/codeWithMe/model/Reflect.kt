package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/**
 * The reflective indirection the connection code reads the clock through: each key pair names one clock method.
 */
object Reflect {
  private val nanoTime: Method = System::class.java.getMethod("nanoTime")
  private val currentTimeMillis: Method = System::class.java.getMethod("currentTimeMillis")

  /**
   * Each entry is keyed by an (id, key) pair. Any pair missing from this map makes lookup throw
   * NoSuchMethodException with "id/key" as its message.
   */
  private val methods: Map<Pair<Long, Long>, Method> = mapOf(
    (-7937052329211177430L to 50600892207236L) to nanoTime,
    (-3155132728822197307L to 129260912301419L) to nanoTime,
    (1030975798721601282L to 8888360112069L) to currentTimeMillis,
    (8004495103617285721L to 113183866580638L) to currentTimeMillis,
    (-505035278409029199L to 11015420705142L) to currentTimeMillis,
    (6283314275348121214L to 28693453559481L) to currentTimeMillis,
  )

  /**
   * One array is shared by every caller. It is empty because nanoTime and currentTimeMillis take
   * no arguments.
   */
  private val NO_ARGS = arrayOf<Any?>()

  fun lookup(id: Long, key: Long): Method = methods[id to key] ?: throw NoSuchMethodException("$id/$key")

  /**
   * Same result as lookup, including the throw for an unknown pair.
   */
  fun method(id: Long, key: Long): Method = lookup(id, key)

  fun noArgs(): Array<Any?> = NO_ARGS

  fun arguments(): Array<Any?> = NO_ARGS
}

/** The same indirection under its other name. */
object d {
  fun d(): Array<Any?> = Reflect.noArgs()

  fun d(id: Long, key: Long): Method = Reflect.lookup(id, key)
}
