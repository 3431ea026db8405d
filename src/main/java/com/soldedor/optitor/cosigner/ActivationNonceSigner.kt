/*
 * Adapts the approver key store into a plain suspend function that signs an activation nonce.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.BiometricSignatureAuthorizer

/**
 * Each call hands the nonce to signAuthNonce with the same authorizer.
 */
internal fun activationNonceSigner(
    approverKeyStore: AndroidApproverKeyStore,
    signatureAuthorizer: BiometricSignatureAuthorizer,
): suspend (ByteArray) -> ByteArray = { nonce ->
    approverKeyStore.signAuthNonce(nonce, signatureAuthorizer)
}
