/*
 * Tells a delete that removed the file from one that found nothing.
 */
package com.zenlelix.mobile.data.artifact

enum class ArtifactDeleteResult {
    Deleted,
    AlreadyMissing,
}
