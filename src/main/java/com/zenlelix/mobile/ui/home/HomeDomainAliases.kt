/*
 * Lets home code refer to the catalog policy objects by short name.
 */
package com.zenlelix.mobile.ui.home

typealias MediaInputPolicy = com.zenlelix.mobile.data.catalog.MediaInputPolicy

typealias ProductJobPolicy = com.zenlelix.mobile.data.catalog.ProductJobPolicy

