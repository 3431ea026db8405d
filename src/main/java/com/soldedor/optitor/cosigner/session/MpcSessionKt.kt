@file:JvmName("MpcSessionKt")

package com.soldedor.optitor.cosigner.session

/**
 * The production wiring: sessions over the real gomobile binding.
 */
val RealMpcSessionFactory: MpcSessionFactory = MpcSessionFactory { share, start ->
    LanvatiaMpcSession.start(share, start)
}
