@file:JvmName("MpcSessionKt")

package com.soldedor.optitor.cosigner.session

/**
 * The production wiring: sessions over the real gomobile binding.
 */
val realMpcSessionFactory: MpcSessionFactory = MpcSessionFactory { share, start ->
    LanvatiaMpcSession.start(share, start)
}
