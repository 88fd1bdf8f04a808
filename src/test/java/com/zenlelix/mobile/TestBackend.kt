package com.zenlelix.mobile

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.zenlelix.mobile.core.AppContainer
import com.zenlelix.mobile.ui.home.HomeUiState
import com.zenlelix.mobile.ui.home.HomeViewModel
import com.zenlelix.mobile.data.upload.FileImportSource
import com.zenlelix.mobile.data.upload.ImportedFile
import com.zenlelix.stubs.backend.ZenlelixBackendStub
import com.zenlelix.stubs.wechat.WechatAppStub
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows

/**
 * The backend stand-in, started once per test class loader; the setting points the app at it
 * before the first AppContainer reads AppConfig.
 */
object TestBackend {
    val server: ZenlelixBackendStub by lazy {
        ZenlelixBackendStub().start().also { System.setProperty("zenlelix.apiBaseUrl", it.baseUrl) }
    }

    private var sessionOf: AppContainer? = null

    /**
     * The application's own container, built as the app builds it, against the stand-in. Its
     * first request names its guest session, as a device's first start has: the screen's first
     * requests overlap, each without a cookie would get its own session, and the last answer's
     * cookie would win over the one an early upload was made under.
     */
    fun container(): AppContainer {
        server
        FakeAndroidKeyStore.install()
        val c = (RuntimeEnvironment.getApplication() as ZenlelixApplication).container
        if (sessionOf !== c) runBlocking { c.connectivityRepository.listJobs(1) }.also { sessionOf = c }
        return c
    }

    /** The screen's ViewModel, built from the application's container as MainActivity builds it. */
    fun viewModel(): HomeViewModel {
        val c = container()
        return HomeViewModel.Factory(
            c.connectivityRepository, c.fileImportRepository, c.mediaLibraryRepository, c.uploadWorkRepository,
            c.currentJobStore, c.artifactRepository, c.artifactPlaybackController, c.authRepository,
            c.wechatLoginRepository, c.paymentRepository, c.miniProgramPurchaseRepository, c.analytics,
            c.flavor, c.apiBaseUrl, c.cookieStorageLabel, c.cookieStorageWarning,
        ).create(HomeViewModel::class.java)
    }

    /** WorkManager with a synchronous executor, set up before the app first asks for it. */
    fun useTestWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(),
        Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
    )

    /**
     * One step of the app's time: 100 ms of the main looper's clock (polls wait 2.2 s), and any
     * upload work waiting for the network may start, as on a connected device.
     */
    fun step() {
        val context = RuntimeEnvironment.getApplication()
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        WorkManager.getInstance(context).getWorkInfosByTag("zenlelix-upload").get()
            .filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
    }

    /** Runs the app's clock and its upload work until a node matches, as a device would in time. */
    fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < deadline) { "no node $matcher" }
            step()
            Thread.sleep(5)
            waitForIdle()
        }
    }

    /** Steps the app's time until [predicate] holds. */
    fun HomeViewModel.await(timeoutMs: Long = 20_000, predicate: (HomeUiState) -> Boolean): HomeUiState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            step()
            val state = uiState.value
            if (predicate(state)) return state
            check(System.currentTimeMillis() < deadline) { "timed out in $state" }
            Thread.sleep(5)
        }
    }

    /**
     * Lets the main looper finish what the app queued on it (DataStore runs an edit's transform
     * on the caller's dispatcher); a test that ends with one pending would leave DataStore locked
     * for the next test in this process.
     */
    fun drainMainLooper() {
        repeat(40) {
            Shadows.shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** A mono 8 kHz 8-bit WAV of [seconds] in the app's cache, as an import leaves it. */
    fun importedWav(seconds: Int = 3, name: String = "demo song.wav"): ImportedFile {
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "uploads").apply { mkdirs() }
        val file = File.createTempFile("upload-", ".wav", dir)
        writeWav(file, seconds)
        return ImportedFile(file, name, file.length(), "audio/wav", seconds.toDouble(), FileImportSource.LocalFile)
    }

    fun writeWav(file: File, seconds: Int) {
        val samples = 8000 * seconds
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(samples)
        }
        file.writeBytes(header.array() + ByteArray(samples) { (it % 64 + 96).toByte() })
    }

    const val WECHAT_APP_ID = "wx51a7e0b3c2d4f601"
    const val MINI_PROGRAM_ID = "gh_5e1f0a2b3c4d"

    /**
     * Sets the app's WeChat ids (read once, with the first AppContainer) and installs the WeChat
     * app stand-in, so login, pay and the mini program reach their handoffs.
     */
    fun installWechat() {
        System.setProperty("zenlelix.wechatAppId", WECHAT_APP_ID)
        System.setProperty("zenlelix.wechatMiniProgramId", MINI_PROGRAM_ID)
        WechatAppStub.install(RuntimeEnvironment.getApplication())
    }

    /** Registers [FakeMediaStore] for the "media" authority, as the device's MediaStore would be. */
    fun installMediaStore(): FakeMediaStore =
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
}

/**
 * The device's MediaStore, reduced to what ArtifactRepository and MediaLibraryRepository ask of it:
 * rows with an id, name, type, folder and pending flag, each backed by a file.
 */
class FakeMediaStore : ContentProvider() {
    private class Row(val values: ContentValues, val file: File)
    private val rows = linkedMapOf<Long, Row>()
    private var nextId = 1L

    val names: List<String> get() = rows.values.map { it.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) }

    fun bytes(uri: Uri): ByteArray? = rows[ContentUris.parseId(uri)]?.file?.readBytes()

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = rows[ContentUris.parseId(uri)]?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = Row(ContentValues(values), File.createTempFile("media-", ".bin"))
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
        val id = uri.lastPathSegment?.toLongOrNull()
        val selected = rows.filterKeys { id == null || it == id }
        return MatrixCursor(columns).apply {
            selected.forEach { (rowId, row) ->
                addRow(columns.map { column ->
                    val value = if (column == BaseColumns._ID) rowId.toString() else row.values.getAsString(column)
                    if (column == MediaStore.MediaColumns.RELATIVE_PATH && value != null) value.trimEnd('/') + "/" else value
                })
            }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        row.values.putAll(values)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        if (rows.remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }
}
