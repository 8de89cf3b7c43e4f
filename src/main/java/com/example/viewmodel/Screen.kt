/*
 * Sealed set of six singleton screens that navigation state switches between.
 */
package com.example.viewmodel

sealed class Screen {
    object Main : Screen()
    object Editor : Screen()
    object Settings : Screen()
    object Themes : Screen()
    object PremiumModal : Screen()
    object Trash : Screen()
}
