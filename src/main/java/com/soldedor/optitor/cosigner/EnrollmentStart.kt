package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.enroll.EnrollViewModel

/** Starts the enrollment when the enrollment host is shown. */
suspend fun enrollmentStart(vm: EnrollViewModel) = vm.startEnrollment()
