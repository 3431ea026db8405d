/*
 * Six named signing stages; SigningUiState holds one as its phase.
 */
package com.soldedor.optitor.cosigner.session

enum class SigningPhase {
    Idle,
    Connecting,
    Authenticating,
    Signing,
    Done,
    Failed,
}
