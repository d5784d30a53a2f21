package com.valdania

/**
 * Exception that carries an error code alongside its message.
 */
class ErrorCodeException(
  val errorCode: String,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
