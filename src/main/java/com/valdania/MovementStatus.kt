/*
 * Lifecycle states of a movement, each with a lowercase string value; only running and paused
 * count as active.
 */
package com.valdania

enum class MovementStatus(val value: String) {
  RUNNING("running"),
  PAUSED("paused"),
  COMPLETED("completed"),
  STOPPED("stopped"),
  ERROR("error");

  val isActive: Boolean
    get() = this == RUNNING || this == PAUSED

  companion object {}
}
