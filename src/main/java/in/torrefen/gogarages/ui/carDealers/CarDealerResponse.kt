package `in`.torrefen.gogarages.ui.carDealers

import `in`.torrefen.gogarages.ui.localStores.LocalStoreResponse

/**
 * One company of App_list_all_companies.php: the same shape as a local store.
 */
typealias CarDealerResponse = LocalStoreResponse
