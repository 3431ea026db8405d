package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.securelement.ApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer

/** Signs the socket auth nonce with the approver key through the biometric authorizer. */
internal suspend fun signSocketAuthNonce(
    nonce: ByteArray,
    store: ApproverKeyStore,
    authorizer: BiometricSignatureAuthorizer,
): ByteArray = store.signAuthNonce(nonce, authorizer)
