/*
 * Names three home modes, Pending, Approver and Signer, which carry no data.
 */
package com.soldedor.optitor.cosigner.ui

enum class HomeMode {
    Pending,

    Approver,

    Signer,
}
