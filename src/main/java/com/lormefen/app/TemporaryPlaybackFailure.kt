package com.lormefen.app

import java.io.IOException

/** A recoverable playback source failure with an optional retry delay. */
class TemporaryPlaybackFailure(
    message: String = "Temporary playback source failure",
    val retryAfterMs: Long = 0L
) : IOException(message)
