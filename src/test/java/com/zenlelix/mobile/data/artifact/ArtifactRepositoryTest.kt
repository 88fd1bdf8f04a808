/*
 * Runs the artifact repository end to end against the test backend and the fake media store from
 * TestBackend. A WAV import is submitted, its job is polled until it succeeds, and the job's
 * artifacts are then downloaded, renamed and deleted. Each test starts from succeededJob, which
 * returns the imported bytes together with the finished job, so a download can be compared byte
 * for byte with what was sent. The media field is the fake store whose names and bytes the
 * assertions read. Field initialisers run in declaration order, so the store is installed before
 * the container is built.
 */
package com.zenlelix.mobile.data.artifact

import com.zenlelix.mobile.TestBackend
import com.zenlelix.mobile.core.AppContainer
import com.zenlelix.mobile.data.api.dto.JobDto
import com.zenlelix.mobile.data.home.HomeTaskType
import com.zenlelix.mobile.data.net.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArtifactRepositoryTest {
    private val media = TestBackend.installMediaStore()
    private val container: AppContainer = TestBackend.container()

    /**
     * Submits the imported WAV as a Stems task with a no-op progress callback. It then re-fetches
     * the job by id until its status reads "succeeded", and returns the input's cache-file bytes
     * paired with that final job.
     */
    private fun succeededJob(): Pair<ByteArray, JobDto> = runBlocking {
        val input = TestBackend.importedWav()
        val created = container.uploadRepository.submit(input, HomeTaskType.Stems) {}
        var job = created
        // The first check uses the job that submit returned, so a submission that is already
        // succeeded skips polling entirely.
        while (job.status != "succeeded") job = container.connectivityRepository.getJob(created.id)
        input.cacheFile.readBytes() to job
    }

    @Test
    fun wholeJobUploadsPollsListsAndDownloadsIntoDownloads() = runBlocking {
        val (inputBytes, job) = succeededJob()
        assertEquals("demo song.wav", job.inputFilename)
        assertEquals("multi_instrument", job.request.profileId)
        // The finished job must also appear in the job list, not just be reachable by id.
        assertTrue(container.connectivityRepository.listJobs().any { it.id == job.id })

        val artifact = job.artifacts.first()
        val progress = mutableListOf<Int>()
        // Both name fields of the spec get the artifact's filename. Every progress value reported
        // is collected so the final one can be checked.
        val saved = container.artifactRepository.download(
            ArtifactDownloadSpec(artifact.filename, artifact.filename, artifact.downloadUrl!!),
        ) { progress += it }
        assertEquals("audio/wav", saved.mimeType)
        assertTrue(saved.inPublicDownloads)
        assertEquals(listOf(saved.filename), media.names)
        // The saved file holds exactly the uploaded input bytes, which is what the test backend
        // serves as this artifact.
        assertArrayEquals(inputBytes, media.bytes(saved.uri))
        // Whatever steps were reported, the last progress value must be 100.
        assertEquals(100, progress.last())
    }

    @Test
    fun aMissingResultMapsToItsHttpStatus() = runBlocking {
        val (_, job) = succeededJob()
        val error = runCatching {
            // The URL names an artifact the job does not have. The download should fail rather
            // than write anything.
            container.artifactRepository.download(ArtifactDownloadSpec("x", "gone.wav", "/jobs/${job.id}/artifacts/gone.wav"))
        }.exceptionOrNull()
        // The failure surfaces as an ApiException carrying the HTTP status. The empty store
        // checked next shows that no partial file was left behind.
        assertEquals(404, (error as ApiException).status)
        assertTrue(media.names.isEmpty())
    }

    @Test
    fun renameKeepsTheExtensionAndAvoidsTakenNamesThenDeleteIsIdempotent() = runBlocking {
        val (_, job) = succeededJob()
        // Downloads the first two artifacts and rebuilds each as a SavedArtifactFile with its uri
        // as a string, the form that rename and delete take.
        val files = job.artifacts.take(2).map { artifact ->
            container.artifactRepository.download(ArtifactDownloadSpec(artifact.filename, artifact.filename, artifact.downloadUrl!!))
                .let { SavedArtifactFile(it.uri.toString(), it.filename, it.mimeType, it.inPublicDownloads) }
        }
        // Surrounding spaces are trimmed from the requested name, and the original file's
        // extension is appended.
        val first = container.artifactRepository.rename(files[0], " 我的翻唱 ")
        assertEquals("我的翻唱" + ArtifactFileContract.extension(files[0].filename), first.filename)
        // The same base name is already taken by the first file, so " (1)" is inserted before the
        // extension.
        val second = container.artifactRepository.rename(files[1], "我的翻唱")
        assertEquals("我的翻唱 (1)" + ArtifactFileContract.extension(files[1].filename), second.filename)
        // Only the renamed names remain, in this order, so a rename replaces the stored entry
        // instead of copying it.
        assertEquals(listOf(first.filename, second.filename), media.names)

        // Delete must be given the uri and filename produced by the rename, not the ones from the
        // download.
        val renamed = files[0].copy(uri = first.uri.toString(), filename = first.filename)
        assertEquals(ArtifactDeleteResult.Deleted, container.artifactRepository.delete(renamed))
        // Deleting the same file again reports AlreadyMissing instead of throwing.
        assertEquals(ArtifactDeleteResult.AlreadyMissing, container.artifactRepository.delete(renamed))
        assertEquals(listOf(second.filename), media.names)
    }
}
