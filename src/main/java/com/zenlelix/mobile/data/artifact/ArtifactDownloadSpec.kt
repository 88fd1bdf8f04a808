/*
 * Holds the id, filename and URL that are needed to fetch one artifact.
 */
package com.zenlelix.mobile.data.artifact

data class ArtifactDownloadSpec(val id: String, val filename: String, val url: String)
