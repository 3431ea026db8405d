package com.soldedor.optitor.cosigner.securelement

/**
 * Gate that proves presence before a sensitive operation. Returns normally to allow the op, or
 * throws to refuse.
 */
interface KeyOpAuthorizer {
    /**
     * Returning normally is approval; callers must treat any exception as a refusal.
     */
    suspend fun authorize(reason: String)
}
