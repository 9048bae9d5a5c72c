package dev.keel.core.members

import dev.keel.core.KeelException

/** A thrown Keel ID error, reported under the code `INVALID_KEEL_ID`. */
class KeelIdException(message: String) : KeelException("INVALID_KEEL_ID", message)
