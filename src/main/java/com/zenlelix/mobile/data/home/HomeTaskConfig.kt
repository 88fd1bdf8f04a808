/*
 * Everything the home screen shows for one task, plus the route its upload should take.
 */
package com.zenlelix.mobile.data.home

import com.zenlelix.mobile.data.catalog.FeatureId

data class HomeTaskConfig(
    val type: HomeTaskType,
    val featureId: FeatureId,
    val label: String,
    val description: String,
    val cta: String,
    val tracks: List<String>,
    val uploadRoute: HomeUploadRoute,
)
