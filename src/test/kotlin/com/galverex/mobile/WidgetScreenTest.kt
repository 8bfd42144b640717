/*
 * Robolectric tests of WidgetsScreen, rendered on a plain ComponentActivity, against the
 * StubServer that StubRule starts with a session for "demo". Each test drives the Compose UI, then
 * polls the server's "widgets" or "widgetImages" tables, or the latest toast, until the change
 * arrives. Tests can seed rows or change "widgetOptions" before open() so the screen's first load
 * sees them. A picture pick is faked in two steps: the bytes are registered on the shadow content
 * resolver, then the recorded GET_CONTENT intent is answered with that URI.
 */
package com.galverex.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.galverex.mobile.ui.GalveRexTheme
import com.galverex.mobile.ui.ThumbnailStore
import com.galverex.mobile.ui.WidgetsScreen
import com.galverex.stub.str
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class WidgetScreenTest {
    /**
     * StubRule saves tokens issued for "demo" before the activity starts.
     */
    private val stub = StubRule(signedInAs = "demo")
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    private val server get() = stub.server
    /**
     * The getter reads the server's live data, so a property added here changes what the server
     * holds from then on.
     */
    private val options get() = server.db.getAsJsonObject("widgetOptions")

    /**
     * With substring = true, a label such as "Clock · Bottom left · Medium" also matches a longer
     * text that contains it. After 10 s waitUntil throws.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Sets the screen directly, without MainActivity's navigation. "Add a widget" appearing marks
     * the list as loaded.
     */
    private fun open() {
        compose.setContent { GalveRexTheme { WidgetsScreen(onBack = {}) } }
        waitFor("Add a widget")
    }

    /**
     * Re-reads the server table on every call, so polling loops see new rows.
     */
    private fun widgets() = server.table("widgets").map { it.asJsonObject }

    /** A small PNG, as the gallery would hand it over. */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        // A 4×3 RGB image. Any PNG is larger than 10 bytes, since its signature and header chunk
        // alone take more, and aPictureOverTheLimitIsNotUploaded relies on that.
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Answers the open GET_CONTENT picker with a content URI holding [bytes]. */
    private fun pickPicture(bytes: ByteArray) {
        // The URI serves only as a key. The shadow resolver returns the registered stream for it.
        val uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A1000")
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // This takes the next recorded start-for-result, so it must follow the "Choose a picture"
        // click. With no such start, started is null and the next line throws.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertEquals("image/*", started.intent.type)
        // Delivers RESULT_OK with the URI to the activity-result callback that launched this
        // intent.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Save may lie below the visible area, and it becomes enabled only once the form is complete.
     * The click goes to the same node after it turns enabled.
     */
    private fun save() = compose.onNodeWithText("Save").performScrollTo().also {
        // runCatching turns a failed assertion into false, so waitUntil keeps polling instead of
        // failing at once.
        compose.waitUntil(10_000) { runCatching { it.assertIsEnabled() }.isSuccess }
    }.performClick()

    @Test
    fun addsAClockWidgetThenEditsIt() {
        open()
        compose.onNodeWithText("Add a widget").performClick()
        // onNode throws unless exactly one node matches, so the form must hold a single text field
        // here.
        compose.onNode(hasSetTextAction()).performTextInput("Lobby clock")
        compose.onNodeWithText("Bottom left").performScrollTo().performClick()
        save()

        waitFor("Clock · Bottom left · Medium")
        compose.onNodeWithText("Lobby clock").assertExists()
        // single() throws unless there is exactly one row, so a doubled save fails the test.
        val w = widgets().single()
        assertEquals("clock", w.str("kind"))
        assertEquals("bottom-left", w.str("position"))
        // The test never touched these two fields, so they check the values the form starts with.
        assertEquals(true, w.get("allDisplays").asBoolean)
        assertEquals(false, w.getAsJsonObject("clock").get("hour24").asBoolean)

        compose.onNodeWithText("Edit").performClick()
        // The wait below expects hour24 to turn true, so the first switch on the edit form is
        // taken to be the 24-hour one.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        save()
        // The save reaches the server asynchronously, so the row is polled rather than read once.
        compose.waitUntil(10_000) { widgets().single().getAsJsonObject("clock").get("hour24").asBoolean }
        // Editing only the switch keeps the name given at creation.
        assertEquals("Lobby clock", widgets().single().str("name"))
    }

    @Test
    fun addsAPictureWidgetWithAPickedPicture() {
        open()
        compose.onNodeWithText("Add a widget").performClick()
        compose.onNodeWithText("Picture").performClick()
        // A Picture widget cannot be saved before it has a name and a picture.
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Menu logo")
        compose.onNodeWithText("Choose a picture").performScrollTo().performClick()
        val bytes = png()
        pickPicture(bytes)
        // The button label changes once a picture is held.
        waitFor("Change the picture")
        save()

        waitFor("Picture · Top right · Medium")
        compose.onNodeWithText("Menu logo").assertExists()
        val w = widgets().single()
        assertEquals("image", w.str("kind"))
        // The widget refers to the uploaded image by that image's id, and single() shows that
        // exactly one upload took place.
        assertEquals(server.table("widgetImages").single().asJsonObject.str("id"), w.str("imageKey"))
        // The stand-in serves the uploaded picture back at the widget's address.
        assertArrayEquals(bytes, URL(w.str("imageUrl")).readBytes())
    }

    @Test
    fun aChangedPictureIsShownInPlaceOfTheFirst() {
        open()
        compose.onNodeWithText("Add a widget").performClick()
        compose.onNodeWithText("Picture").performClick()
        compose.onNodeWithText("Choose a picture").performScrollTo().performClick()
        pickPicture(png())
        waitFor("Change the picture")
        // A lambda, so every call re-reads the table.
        val urls = { server.table("widgetImages").map { it.asJsonObject.str("url")!! } }
        compose.waitUntil(10_000) { ThumbnailStore.get(urls().single()) != null }
        compose.onNodeWithText("Change the picture").performScrollTo().performClick()
        pickPicture(png())
        // The second pick adds a second upload row instead of replacing the first. The wait ends
        // only once ThumbnailStore also holds an entry for the newer URL.
        compose.waitUntil(10_000) { urls().size == 2 && ThumbnailStore.get(urls()[1]) != null }
    }

    @Test
    fun aPictureOverTheLimitIsNotUploaded() {
        // A limit of 10 bytes puts any PNG over it.
        options.addProperty("imageMaxBytes", 10)
        open()
        compose.onNodeWithText("Add a widget").performClick()
        compose.onNodeWithText("Picture").performClick()
        compose.onNodeWithText("Choose a picture").performScrollTo().performClick()
        pickPicture(png())
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The picture is larger than 8 MB.", ShadowToast.getTextOfLatestToast())
        // No upload row and the unchanged "Choose a picture" label show that the picture was
        // neither sent nor kept.
        assertEquals(0, server.table("widgetImages").size())
        compose.onNodeWithText("Choose a picture").assertExists()
    }

    @Test
    fun switchesOneOffAndDeletesOneUpToTheLimit() {
        // Together with the two widgets seeded below, this puts the list at its limit, so "Add a
        // widget" must be disabled.
        options.addProperty("maxWidgets", 2)
        for ((id, name) in listOf("w-1" to "Hall clock", "w-2" to "Cafe clock")) {
            // Rows are added straight to the server table before open(), so the screen's first
            // load lists them.
            server.table("widgets").add(JsonParser.parseString(
                """{"id":"$id","kind":"clock","name":"$name","position":"top-left","size":"small","opacity":80,
                "enabled":true,"readOnly":false,"allDisplays":false,"deviceIds":["d-2"],"groupIds":[],
                "clock":{"hour24":true,"showSeconds":false,"showDate":false,"textColor":"#FFFFFF"}}""",
            ))
        }
        open()
        waitFor("Cafe clock")
        compose.onNodeWithText("Add a widget").assertIsNotEnabled()
        // Both seeded widgets target only d-2, which the screen labels as one display named Cafe
        // menu.
        compose.onAllNodesWithText("1 display (Cafe menu)").assertCountEquals(2)

        // The first switch belongs to Hall clock (w-1), as the check on w-1 below confirms.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Widget switched off" }
        assertEquals(false, server.find("widgets", "w-1").get("enabled").asBoolean)
        // The switch only sends enabled: the rest of the widget stays as it was.
        assertEquals("Hall clock", server.find("widgets", "w-1").str("name"))

        // Index 1 is the second widget's Delete, the one for Cafe clock. The next line confirms it
        // in the dialog.
        compose.onAllNodesWithText("Delete")[1].performScrollTo().performClick()
        compose.onNodeWithText("Delete widget").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Cafe clock").fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("w-1"), widgets().map { it.str("id") })
        // With one widget left, the count is below maxWidgets 2, so adding is allowed again.
        compose.onNodeWithText("Add a widget").assertIsEnabled()
    }
}
