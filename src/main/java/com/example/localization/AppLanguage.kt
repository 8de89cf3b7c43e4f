/*
 * The languages offered; the translate chips show them in this order.
 */
package com.example.localization

enum class AppLanguage { TR, DE, EN, FR }
