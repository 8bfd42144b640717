/*
 * Provides a content provider that answers the way document and tree pickers do, and drives
 * PlaylistEditorScreen through adding files and folders, editing items, saving to the server and
 * sending to displays. openEditor registers that provider, seeds a playlist row on the server and
 * sets the editor. pick then taps the add menu, takes the activity the editor started for a result
 * and answers it with a prepared Intent. After Save on server, the tests inspect the playlistMedia
 * table, the playlist's items, stored files and each device's chosen playlist. A last test checks
 * that MediaThumbnail follows a changed url through ThumbnailStore.
 */
package com.galverex.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.DeviceDto
import com.galverex.mobile.network.PlaylistSummaryDto
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.MediaThumbnail
import com.galverex.mobile.ui.ThumbnailStore
import com.galverex.mobile.ui.PlaylistEditorScreen
import com.galverex.stub.str
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Files and folders as the system pickers hand them in: content Uris of a document provider
 * (a picked file by its name, a folder as a tree Uri whose documents are listed by id).
 */
class PickedFiles : ContentProvider() {
    /**
     * A document's MIME type, its bytes and, for a folder, the ids of its children. An id also
     * serves as the display name.
     */
    class Doc(val mime: String, val bytes: ByteArray, val children: List<String>)

    /**
     * docs lives in the companion, so every provider instance Robolectric creates reads the same
     * map that the tests fill in.
     */
    companion object {
        /**
         * Must match the authority given to setupContentProvider and the one used in every Uri
         * built here.
         */
        const val AUTHORITY = "com.galverex.mobile.test.picked"
        val docs = mutableMapOf<String, Doc>()

        /** A document named [id]; a folder when it has [children]. */
        fun doc(id: String, mime: String, bytes: ByteArray = ByteArray(0), vararg children: String) {
            // Adding an id again replaces the earlier document.
            docs[id] = Doc(mime, bytes, children.toList())
        }

        fun add(name: String, mime: String, bytes: ByteArray): Uri =
            readable(Uri.parse("content://$AUTHORITY/$name"), bytes).also { doc(name, mime, bytes) }

        /** The tree Uri of the folder [root], its files made readable. */
        fun tree(root: String): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, root).also { tree ->
            docs.forEach { (id, doc) -> readable(DocumentsContract.buildDocumentUriUsingTree(tree, id), doc.bytes) }
        }

        /**
         * Opening the Uri for reading then yields these bytes through Robolectric's shadow
         * ContentResolver rather than through the provider.
         */
        private fun readable(uri: Uri, bytes: ByteArray) = uri.also {
            shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver)
                .registerInputStreamSupplier(it) { ByteArrayInputStream(bytes) }
        }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = docs[uri.lastPathSegment]?.mime
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): MatrixCursor {
        val path = uri.pathSegments
        // A Uri ending in children lists the child ids of the document named in the segment before
        // it; any other Uri lists only its last segment. For example, a children Uri for Shop
        // gives sale.png, notes.txt and clips.
        val ids = if (path.last() == "children") docs.getValue(path[path.size - 2]).children else listOf(path.last())
        // Without a projection, the cursor offers id, display name and MIME type.
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, OpenableColumns.DISPLAY_NAME, Document.COLUMN_MIME_TYPE)
        return MatrixCursor(columns).apply {
            // Every column except the MIME type gets the id, so a document's id, its display name
            // and any other requested column all read the same string.
            ids.forEach { id ->
                addRow(columns.map { if (it == Document.COLUMN_MIME_TYPE) docs.getValue(id).mime else id }.toTypedArray())
            }
        }
    }
    /**
     * Writes do nothing: insert returns null, and delete and update change no rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PlaylistEditorTest {
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * StubRule wraps the compose rule, so the server is ready before the editor starts.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * A getter rather than a stored value, so it reads stub.server when used inside a test, after
     * the rules have run.
     */
    private val server get() = stub.server

    /**
     * Encodes a real 32x18 PNG with ImageIO. The upload test compares the server's stored bytes
     * with a fresh call, which relies on each encoding giving the same bytes.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Seeds a playlist in the stand-in and opens the editor on it as MainActivity does. */
    private fun openEditor(id: String, deviceId: String?) {
        // Registers the provider with this test's Robolectric application so that Uris under
        // AUTHORITY resolve.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // For a display's playlist this adds a deviceId field to the JSON below; d-1, for example,
        // gives ,"deviceId":"d-1". For a shared playlist it is empty, and the row has no deviceId.
        val owner = deviceId?.let { ""","deviceId":"$it"""" }.orEmpty()
        server.table("playlists").add(
            JsonParser.parseString("""{"id":"$id","name":"Spring promo","status":"ready","version":1,"loop":true,"items":[]$owner}"""),
        )
        // The editor gets the DeviceDto of the owning display, or null for a shared playlist. The
        // later tests show that this decides whether Push to server asks which display to use.
        val device = deviceId?.let { Gson().fromJson(server.find("devices", it), DeviceDto::class.java) }
        compose.setContent {
            GalveRexTheme {
                // The summary's name, status and version match the seeded row.
                PlaylistEditorScreen(device = device, summary = PlaylistSummaryDto(id, "Spring promo", "ready", 1), onBack = {})
            }
        }
        // Waiting for the empty-state text ensures the editor has loaded the empty playlist before
        // anything is added.
        waitFor("No media in this playlist")
    }

    /** Adds files through "+ → Files", answering the document picker with [uris]. */
    private fun pickFiles(vararg uris: Uri) = pick("Files", Intent.ACTION_OPEN_DOCUMENT, Intent().apply {
        // The first Uri builds the ClipData and the rest are added as items, as a multi-select
        // picker returns them. uris must not be empty, since first() throws on an empty array.
        clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    })

    /** Adds a folder through "+ → Folder", answering the tree picker with [tree]. */
    private fun pickFolder(tree: Uri) = pick("Folder", Intent.ACTION_OPEN_DOCUMENT_TREE, Intent().setData(tree))

    /**
     * Taps Add media and then the menu choice. runOnIdle lets the launch settle, then takes the
     * intent the editor started for a result, checks its action and delivers RESULT_OK with
     * result.
     */
    private fun pick(choice: String, action: String, result: Intent) {
        compose.onNodeWithContentDescription("Add media").performClick()
        compose.onNodeWithText(choice).performClick()
        compose.runOnIdle {
            val activity = shadowOf(compose.activity)
            val started = activity.nextStartedActivityForResult
            assertEquals(action, started.intent.action)
            // Robolectric records activities started for a result instead of launching them, and
            // receiveResult routes the answer back to the editor.
            activity.receiveResult(started.intent, Activity.RESULT_OK, result)
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** The node described [description] in the row of the file [name] (the list's own order is not the screen's). */
    private fun inRow(name: String, description: String): SemanticsNodeInteraction {
        val row = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot
        val nodes = compose.onAllNodesWithContentDescription(description)
        // A node counts as part of the row when its top lies within 40 px of the row's vertical
        // span. For example, a row spanning 100 to 160 accepts tops from 60 to 200.
        val index = nodes.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top in row.top - 40f..row.bottom + 40f }
        return nodes[index]
    }

    private fun itemMenu(name: String, choice: String) {
        // Opens the options menu in the named row, then clicks the given choice, such as Duration
        // or Delete.
        inRow(name, "Item options").performClick()
        compose.onNodeWithText(choice).performClick()
    }

    private fun playlist(id: String): JsonObject = server.find("playlists", id)

    @Test
    fun filesAreEditedSavedAndSentToTheDisplay() {
        // d-1 owns this playlist, so Push to server later sends it straight to that display
        // without asking.
        openEditor("p-ed-1", "d-1")
        // Three files arrive in one pick: two PNGs and a 4096-byte video whose bytes count up and
        // wrap around.
        pickFiles(
            PickedFiles.add("beach.png", "image/png", png()),
            PickedFiles.add("menu.png", "image/png", png()),
            PickedFiles.add("clip.mp4", "video/mp4", ByteArray(4096) { it.toByte() }),
        )
        waitFor("clip.mp4")

        itemMenu("beach.png", "Duration")
        // An entry of 900 makes the editor show "Image duration: 600s". The test then settles on
        // 20, which the row shows as 20s.
        compose.onNodeWithText("Duration (seconds)").performTextReplacement("900")
        waitFor("Image duration: 600s")
        compose.onNodeWithText("Duration (seconds)").performTextReplacement("20")
        compose.onNodeWithText("Done").performClick()
        waitFor("20s")

        // Muting the video and stretching the image each extend that row's summary line, joined
        // with · after the duration text.
        itemMenu("clip.mp4", "Mute video")
        waitFor("Full length · Muted")
        itemMenu("beach.png", "Stretch to Fill")
        waitFor("20s · Stretch to Fill")

        // The playlist-wide Fade reaches the server's playlist row on this Save, before Save on
        // server, and appears on beach.png's row. clip.mp4 then gets its own Crossfade through
        // Animate…, which its row shows instead.
        compose.onNodeWithText("Transition").performClick()
        compose.onNodeWithText("Fade").performClick()
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(10_000) { playlist("p-ed-1").getAsJsonObject("transition")?.str("type") == "fade" }
        waitFor("20s · Stretch to Fill · Fade")
        itemMenu("clip.mp4", "Animate…")
        compose.onNodeWithText("Crossfade").performClick()
        compose.onNodeWithText("Save").performClick()
        waitFor("Full length · Muted · Crossfade")

        // A long press on the video's handle, then a drag above the first row.
        val distance = top("beach.png") - top("clip.mp4") - 40f
        inRow("clip.mp4", "Reorder").performTouchInput { down(center) }
        // Advancing the clock by a second with the pointer down lets the press last long enough to
        // start a drag on the handle.
        compose.mainClock.advanceTimeBy(1_000)
        // One step a frame, as a finger moves.
        repeat(20) {
            compose.onRoot().performTouchInput { moveBy(Offset(0f, distance / 20)) }
            // waitForIdle after each move lets a frame run, so the list can react before the next
            // step.
            compose.waitForIdle()
        }
        // Releases the pointer that went down on the handle; the drop must leave clip.mp4 above
        // beach.png.
        compose.onRoot().performTouchInput { up() }
        compose.waitForIdle()
        assertTrue(top("clip.mp4") < top("beach.png"))

        itemMenu("menu.png", "Delete")
        // Deleting menu.png before saving means it never reaches the server's tables.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("menu.png").fetchSemanticsNodes().isEmpty() }

        // Save on server uploads the files and writes the items, and Push to server appears once
        // the save is done.
        compose.onNodeWithText("Save on server").performClick()
        waitFor("Playlist saved")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Push to server").fetchSemanticsNodes().isNotEmpty() }

        val media = server.table("playlistMedia").map { it.asJsonObject.str("name") }
        // Uploaded media follow the on-screen order after the drag, and menu.png is absent.
        assertEquals(listOf("clip.mp4", "beach.png"), media)
        val items = playlist("p-ed-1").getAsJsonArray("items").map { it.asJsonObject }
        assertEquals(listOf("clip.mp4", "beach.png"), items.map { it.str("mediaName") })
        // items[0] is clip.mp4 and items[1] is beach.png, carrying the mute, crossfade, 20-second,
        // fill and fade settings made above.
        assertEquals(true, items[0].get("muted").asBoolean)
        assertEquals("crossfade", items[0].getAsJsonObject("transition").str("type"))
        assertEquals(20, items[1].get("durationSeconds").asInt)
        assertEquals(true, items[1].get("fitToScreen").asBoolean)
        assertEquals("fade", items[1].getAsJsonObject("transition").str("type"))
        val beach = server.table("playlistMedia").map { it.asJsonObject }.first { it.str("name") == "beach.png" }
        // The stored file is keyed by the last segment of playbackUrl, and its bytes must equal a
        // fresh png(), showing that the upload kept the image unchanged.
        assertArrayEquals(png(), server.files.getValue(beach.str("playbackUrl")!!.substringAfterLast('/')).bytes)

        // With a known device, Push sends straight to d-1 and records the playlist as its
        // chosenPlaylistId.
        compose.onNodeWithText("Push to server").performClick()
        waitFor("Playing now")
        assertEquals("Playlist sent to display", ShadowToast.getTextOfLatestToast())
        assertEquals("p-ed-1", server.find("devices", "d-1").str("chosenPlaylistId"))
    }

    @Test
    fun aSharedPlaylistIsSentToTheDisplayPickedInTheDialog() {
        // A null device makes this a shared playlist with no deviceId, so Push asks which display
        // to send to.
        openEditor("p-ed-2", null)
        pickFiles(PickedFiles.add("poster.png", "image/png", png()))
        waitFor("poster.png")
        // Opening and closing the preview must leave the item in place for the save.
        compose.onNodeWithContentDescription("Preview").performClick()
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("Save on server").performClick()
        waitFor("Playlist saved")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Push to server").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("poster.png"), playlist("p-ed-2").getAsJsonArray("items").map { it.asJsonObject.str("mediaName") })

        compose.onNodeWithText("Push to server").performClick()
        waitFor("Send to which display?")
        // Cafe menu is d-2. The editor reports that the playlist plays when that display is back
        // online, and the toast names the display.
        compose.onNodeWithText("Cafe menu").performClick()
        waitFor("Plays when the display is back online")
        assertEquals("Playlist sent to Cafe menu", ShadowToast.getTextOfLatestToast())
        assertEquals("p-ed-2", server.find("devices", "d-2").str("chosenPlaylistId"))
        // d-1 was not picked and has no chosenPlaylistId.
        assertEquals(null, server.find("devices", "d-1").str("chosenPlaylistId"))
    }

    @Test
    fun aFailedUploadMarksTheFileAndSavesNoItems() {
        openEditor("p-ed-3", "d-1")
        pickFiles(PickedFiles.add("flyer.png", "image/png", png()))
        waitFor("flyer.png")
        // Only this playlist's upload path fails, and only after the file was added, so the pick
        // works and the save breaks at the upload.
        server.downPaths += "mobile/tvs/d-1/playlists/p-ed-3/media/upload"
        compose.onNodeWithText("Save on server").performClick()
        // The editor's error line and the file's own row both tell of it.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Request failed (503)").fetchSemanticsNodes().size == 2 }
        // Nothing is stored: there is no media row and the items array is empty, so a failed
        // upload leaves no partial playlist.
        assertEquals(0, server.table("playlistMedia").size())
        assertEquals(0, playlist("p-ed-3").getAsJsonArray("items").size())
        // The screen shows Save first, since nothing reached the server.
        compose.onNodeWithText("Save first").assertExists()
    }

    @Test
    fun aFolderAddsItsPhotosAndVideosUnderItsName() {
        openEditor("p-ed-4", "d-1")
        // A folder with no children produces the empty-folder message.
        PickedFiles.doc("Empty", Document.MIME_TYPE_DIR)
        pickFolder(PickedFiles.tree("Empty"))
        waitFor("No photos or videos found in that folder")

        // Shop holds an image, a text file and a subfolder clips with a video. doc takes its
        // vararg children after the bytes, hence the explicit empty array.
        PickedFiles.doc("Shop", Document.MIME_TYPE_DIR, ByteArray(0), "sale.png", "notes.txt", "clips")
        PickedFiles.doc("sale.png", "image/png", png())
        PickedFiles.doc("notes.txt", "text/plain", "hello".toByteArray())
        PickedFiles.doc("clips", Document.MIME_TYPE_DIR, ByteArray(0), "promo.mp4")
        PickedFiles.doc("promo.mp4", "video/mp4", ByteArray(2048))
        // Reading the tree goes through query's children listing and descends into clips, while
        // notes.txt must stay out as neither a photo nor a video.
        pickFolder(PickedFiles.tree("Shop"))
        waitFor("promo.mp4")
        compose.onNodeWithText("notes.txt").assertDoesNotExist()
        compose.onNodeWithText("Save on server").performClick()
        waitFor("Playlist saved")
        val media = server.table("playlistMedia").map { it.asJsonObject }
        // Both files, including the one from the subfolder, are labelled with the picked folder's
        // name, Shop, in this order.
        assertEquals(listOf("sale.png" to "Shop", "promo.mp4" to "Shop"), media.map { it.str("name") to it.str("folderLabel") })
    }

    @Test
    fun aThumbnailGivenAnotherAddressLoadsThatOne() {
        // keepFile stores bytes on the server and returns the address the thumbnail loads. The two
        // PNGs are identical, so only their addresses differ.
        val first = server.keepFile(png(), "image/png")
        val second = server.keepFile(png(), "image/png")
        // The first is in the cache, so it shows at once.
        ThumbnailStore.load(compose.activity, first, null, first, false)
        var url by mutableStateOf(first)
        // uri is null, so the thumbnail comes from url, which reads the state above and recomposes
        // when it changes.
        compose.setContent { MediaThumbnail(uri = null, url = url, isVideo = false, gif = false) }
        // Changing url after setContent must make MediaThumbnail load the second address rather
        // than keep showing the first.
        url = second
        compose.waitForIdle()
        // The wait ends once ThumbnailStore holds an entry for the second address.
        compose.waitUntil(10_000) { ThumbnailStore.get(second) != null }
    }
}
