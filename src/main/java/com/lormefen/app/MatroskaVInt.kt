package com.lormefen.app

/** One EBML variable-length integer and whether it encodes the unknown-size sentinel. */
internal data class MatroskaVInt(val value: Long, val length: Int, val unknown: Boolean)
