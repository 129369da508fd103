/*
 * Pairs a brand entry with one integer image value.
 */
package `in`.torrefen.gogarages.ui.models

data class Brands(val image: Int)
