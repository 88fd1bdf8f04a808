package com.zenlelix.mobile.ui.home

/**
 * These aliases let ui.home code use domain and catalog types without importing those packages.
 */
typealias ArtifactRole = com.zenlelix.mobile.domain.product.ArtifactRole

typealias JobCostEstimate = com.zenlelix.mobile.domain.product.JobCostEstimate

typealias MediaDurationPolicy = com.zenlelix.mobile.domain.product.MediaDurationPolicy

typealias MediaInputPolicy = com.zenlelix.mobile.data.catalog.MediaInputPolicy

typealias ProductJobPolicy = com.zenlelix.mobile.data.catalog.ProductJobPolicy

typealias ProductWorkflowCatalog = com.zenlelix.mobile.domain.product.ProductWorkflowCatalog
