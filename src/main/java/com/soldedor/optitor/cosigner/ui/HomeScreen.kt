package com.soldedor.optitor.cosigner.ui

/**
 * Being private, this enum can be used only within this file.
 */
private enum class HomeScreen { Home, Security, About }
