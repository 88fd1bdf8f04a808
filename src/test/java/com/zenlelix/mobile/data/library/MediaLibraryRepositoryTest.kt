/*
 * Loads audio through MediaLibraryRepository from the fake media store and checks the folder chips
 * that MediaLibraryPresentation derives from the result. Five files are inserted after Robolectric
 * grants READ_MEDIA_AUDIO: two under Music/ and three under Music/Live/.
 */
package com.zenlelix.mobile.data.library

import android.Manifest
import android.content.ContentValues
import android.provider.MediaStore
import com.zenlelix.mobile.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaLibraryRepositoryTest {
    @Test
    fun folderChipsCarryTheLastFolderName() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val media = TestBackend.installMediaStore()
        listOf("a.mp3" to "Music/", "b.mp3" to "Music/", "c.mp3" to "Music/Live/", "d.mp3" to "Music/Live/", "e.mp3" to "Music/Live/")
            .forEach { (name, path) ->
                media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, path)
                })
            }

        val items = MediaLibraryRepository(app).loadAudio()
        val folders = MediaLibraryPresentation.folders(items, MediaLibrarySource.Local)

        // The first chip counts all five files. Each folder is labelled by its last path segment,
        // so Music/Live/ shows as Live. Counts are per exact folder: Music has 2, not 5. Live
        // comes first here.
        assertEquals(listOf("全部" to 5, "Live" to 3, "Music" to 2), folders.map { it.label to it.count })
        // Filtering by the Live chip's path with an empty query returns only its three files. They
        // are sorted first because the order is not what is being checked.
        assertEquals(listOf("c.mp3", "d.mp3", "e.mp3"), MediaLibraryPresentation.visibleItems(items, MediaLibrarySource.Local, folders[1].path, "").map { it.displayName }.sorted())
    }
}
