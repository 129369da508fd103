package `in`.torrefen.gogarages.ui.more

/**
 * File-private keys, so the same-named constants in PrivacyPolicyFragment never clash.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
