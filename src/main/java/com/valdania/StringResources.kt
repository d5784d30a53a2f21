/*
 * Gathers the resource ids for the product name, the movement notification channel and title, and
 * one notification text per movement state, so native code reads them from one place.
 */
package com.valdania

/** The app's string resource ids that the native side reads. */
object StringResources {
  val productName = R.string.productName
  val movementChannelName = R.string.movement_channel_name
  val movementNotificationTitle = R.string.movement_notification_title
  val movingNotificationText = R.string.moving_notification_text
  val jumpingNotificationText = R.string.jumping_notification_text
  val fluctuatingNotificationText = R.string.fluctuating_notification_text
  val joystickNotificationText = R.string.joystick_notification_text
  val pausedNotificationText = R.string.paused_notification_text
}
