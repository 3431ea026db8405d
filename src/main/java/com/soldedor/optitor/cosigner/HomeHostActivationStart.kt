/*
 * Starts activation by delegating straight to the ActivationViewModel's start.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.session.ActivationViewModel

suspend fun homeHostActivationStart(vm: ActivationViewModel) = vm.start()
