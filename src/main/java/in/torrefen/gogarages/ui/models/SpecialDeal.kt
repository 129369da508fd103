/*
 * Immutable holder of an integer image value, a title and text.
 */
package `in`.torrefen.gogarages.ui.models

data class SpecialDeal(
        val image: Int,
        val title: String,
        val text: String
)
