package com.valdania

/**
 * The update code's name for ErrorCodeException: an exception with an error code.
 */
typealias CodedException = ErrorCodeException
