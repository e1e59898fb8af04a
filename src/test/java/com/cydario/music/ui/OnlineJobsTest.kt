/*
 * Drives the launched app through its online features against a local NeteaseStandInServer. Each
 * test first calls launch, which starts the server, stores its base URL in the preferences,
 * rebuilds the services, signs in by SMS and places local music. The test then taps Compose nodes
 * found by text or content description. Assertions read both the view model's state and the
 * server's own maps (playlists, rooms, sentCodes, users), so the server records what the UI did.
 * ownPlaylist must run after launch because it looks up the signed-in user. The After hook
 * destroys the service and shuts the server down.
 */
package com.cydario.music.ui

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydario.music.MainActivity
import com.cydario.music.ServiceLocator
import com.cydario.music.data.online.OnlineAudioQuality
import com.cydario.music.data.online.OnlineResult
import com.cydario.music.stubs.AppHost
import com.cydario.music.util.Prefs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.NeteaseStandInServer

/** The online service's jobs through the launched app, signed in to the Netease stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnlineJobsTest {
    /**
     * The rule sets no content of its own: the activity that AppHost.launch starts supplies it,
     * and the rule only finds and drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = NeteaseStandInServer()
    /**
     * This is a getter, not a stored value, because rebuildServices in launch replaces
     * ServiceLocator's objects, so each read must reach the current repository.
     */
    private val repo get() = ServiceLocator.neteaseRepository

    /**
     * AppHost.service is null when no service was built, and the safe call then skips it; the
     * server is shut down after every test in any case.
     */
    @After fun stop() {
        AppHost.service?.destroy()
        server.shutdown()
    }

    /**
     * Polls for up to 60 s until some node with this text or content description exists (present
     * true) or none does (present false); the message names the text if the wait times out.
     */
    private fun waitFor(text: String, present: Boolean = true) = rule.waitUntil("$text shown: $present", 60_000) {
        rule.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Waits first so the click does not fail on a node that has yet to appear, then clicks the
     * last match in semantics-tree order, for example the mini player's title rather than the list
     * row.
     */
    private fun tap(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text).onLast().performClick()
    }

    /** Scrolls the app's first list that can reach [text] or, with [key], that item key. */
    private fun scrollTo(text: String, key: Boolean = false) = rule.waitUntil("$text in reach", 60_000) {
        // With key, only lists that accept scroll-to-key are tried; otherwise any scrollable node
        // is.
        val lists = rule.onAllNodes(if (key) hasScrollToKeyAction() else hasScrollAction())
        // Each list is tried in turn. A list that cannot reach the target throws, and runCatching
        // turns that into false, so the wait ends once any list scrolls there and keeps polling
        // while content still loads.
        lists.fetchSemanticsNodes().indices.any { i ->
            runCatching { if (key) lists[i].performScrollToKey(text) else lists[i].performScrollToNode(hasText(text)) }.isSuccess
        }
    }

    /**
     * Points the app at the stand-in, signs in by SMS (a fresh ServiceLocator over this test's
     * preferences: Robolectric keeps the one of an earlier test) and launches the app.
     */
    private fun launch(): ActivityScenario<MainActivity> {
        // The server must be running before its baseUrl is stored, and the URL must be in Prefs
        // before rebuildServices, so that the new repository is built against it.
        server.start()
        Prefs.setNeteaseApiBaseUrl(Prefs.get(app), server.baseUrl)
        AppHost.rebuildServices(app)
        runBlocking {
            // sendSmsCode makes the server record a code under PHONE in sentCodes, which the login
            // then reads back; getValue throws if no code was recorded.
            repo.sendSmsCode(PHONE)
            repo.loginWithSmsCode(PHONE, server.sentCodes.getValue(PHONE))
        }
        // Local music is placed after sign-in, and launch then waits for Noon Tone, one of those
        // local songs, as the sign the app has loaded.
        AppHost.placeMusic(app)
        return AppHost.launch(rule).also { waitFor("Noon Tone") }
    }

    private fun vm(scenario: ActivityScenario<MainActivity>) = AppHost.viewModel(scenario)

    /**
     * Finds the account that the SMS login created by its nickname, which is built from PHONE's
     * last four digits: 13800001234 gives Listener 1234. first throws if launch has not signed in.
     */
    private fun user() = server.users.values.first { it.nickname == "Listener ${PHONE.takeLast(4)}" }

    /** A playlist of the signed-in account on the stand-in: Harbor Lights, then Low Tide. */
    private fun ownPlaylist() = NeteaseStandInServer.Playlist(500, "My Mix", user().id, mutableListOf(301L, 304L)).also { server.playlists[it.id] = it }

    /** Opens the playlists tab's online playlist, plays its first song, then skips to the next. */
    private fun playMyMix(scenario: ActivityScenario<MainActivity>) {
        // My Mix is listed under the 播放列表 tab. Waiting for Low Tide makes sure the playlist's
        // tracks have loaded before Harbor Lights is clicked.
        tap("播放列表")
        tap("My Mix")
        waitFor("Low Tide")
        // onFirst picks the playlist's row for Harbor Lights.
        rule.onAllNodesWithText("Harbor Lights").onFirst().performClick()
        // Waits for the playback state to reach Harbor Lights before skipping, so next moves from
        // it to Low Tide.
        rule.waitUntil(60_000) { vm(scenario).playback.state.value.currentTrack?.title == "Harbor Lights" }
        vm(scenario).next()
        rule.waitUntil(60_000) { vm(scenario).playback.state.value.currentTrack?.title == "Low Tide" }
    }

    @Test
    fun twoOnlineSongsPlayedInTurnEachShowTheirOwnTitle() {
        // launch must come before ownPlaylist, because the playlist needs the signed-in user's id.
        val scenario = launch()
        ownPlaylist()
        playMyMix(scenario)
        // The list's row and the mini player, then the opened sheet.
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Low Tide").fetchSemanticsNodes().size >= 2 }
        // Clicking the last Low Tide, the mini player's, opens the sheet, and its 收起 button marks
        // it as open.
        rule.onAllNodesWithText("Low Tide").onLast().performClick()
        waitFor("收起")
        // The state must hold Low Tide's own artist and album after the skip, not Harbor Lights'
        // details.
        assertEquals("Lumen Harbor", vm(scenario).playback.state.value.currentTrack?.artist)
        assertEquals("Tide Tables", vm(scenario).playback.state.value.currentTrack?.album)
        rule.onAllNodesWithText("Tide Tables").onLast().assertExists()
    }

    @Test
    fun theQualityChosenInSettingsIsTheLevelTheStandInServes() {
        val scenario = launch()
        ownPlaylist()
        tap("设置")
        // The three labels are taken in this order; each is scrolled into reach and its last match
        // is clicked.
        for (text in listOf("播放源", "在线", "较高")) {
            scrollTo(text)
            rule.onAllNodesWithText(text).onLast().performClick()
        }
        // The choice 较高 is stored in the preferences as OnlineAudioQuality.Higher before any song
        // is played.
        assertEquals(OnlineAudioQuality.Higher, Prefs.neteaseAudioQuality(Prefs.get(app)))
        playMyMix(scenario)
        // The stand-in's grant names the level it served.
        rule.waitUntil(60_000) { vm(scenario).playback.state.value.let { it.onlineQualityResolved && it.onlineQuality == OnlineAudioQuality.Higher } }
    }

    @Test
    fun thePrivateRadioStartsAgainAfterAStartWhoseScreenLeftMidRequest() {
        val scenario = launch()
        runBlocking {
            // The home screen's scope is cancelled while its radio request is on its way.
            launch(start = CoroutineStart.UNDISPATCHED) { vm(scenario).startPrivateFm() }.cancelAndJoin()
            // The second call must succeed with a non-empty list, so the cancelled call left
            // nothing that blocks a new start; the cast throws on any other OnlineResult.
            assertTrue((vm(scenario).startPrivateFm() as OnlineResult.Success).value.isNotEmpty())
        }
        rule.waitUntil(60_000) { vm(scenario).playback.state.value.queueName == "网易云私人电台" }
    }

    @Test
    fun aLikedSongShowsLikedInSearchRows() {
        launch()
        // The song is liked through the repository, not the UI, so the search row's like state has
        // to come from what the server holds.
        runBlocking { repo.setSongLiked("302", true) }
        rule.onNodeWithContentDescription("搜索").performClick()
        // onNode needs exactly one text field on the search screen.
        rule.onNode(hasSetTextAction()).performTextInput("Ferry")
        waitFor("Night Ferry")
        // The row's button reading 取消喜欢 shows that the liked state reached the search results.
        waitFor("取消喜欢")
    }

    @Test
    fun removeFromTheCurrentPlaylistRemovesTheSongFromThePlayingOnlinePlaylist() {
        val scenario = launch()
        // Kept so the test can read the server's track list directly.
        val playlist = ownPlaylist()
        playMyMix(scenario)
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Low Tide").fetchSemanticsNodes().size >= 2 }
        rule.onAllNodesWithText("Low Tide").onLast().performClick()
        waitFor("收起")
        // The sheet's 更多 button is the last match.
        rule.onAllNodes(hasContentDescription("更多")).onLast().performClick()
        tap("移出当前播放列表")
        // Passes when the server's My Mix holds only 301: removing Low Tide (304) from the playing
        // queue also removed it from the online playlist.
        rule.waitUntil(30_000) { playlist.tracks == mutableListOf(301L) }
    }

    @Test
    fun aCollectedAlbumIsListedAndUnsubscribedAndAnotherCollectedFromItsPage() {
        launch()
        // Album 203 is collected through the repository, so the playlists tab has a 收藏的专辑 section
        // to show.
        runBlocking { repo.setAlbumSubscribed("203", true) }
        tap("播放列表")
        scrollTo("收藏的专辑")
        waitFor("Arcade Dawn")
        tap("取消收藏")
        // The section heading goes away once the list is empty; the repository read below confirms
        // this against the server.
        waitFor("收藏的专辑", present = false)
        // The result is cast to Success, and its items must be empty after the unsubscribe.
        assertTrue((runBlocking { repo.subscribedAlbums() } as OnlineResult.Success).value.items.isEmpty())
        rule.onAllNodesWithText("主页").onLast().performClick()
        rule.onNodeWithContentDescription("搜索").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Tide")
        // The search row for the album is labelled 专辑 · followed by its name.
        tap("专辑 · Tide Tables")
        tap("收藏专辑")
        // The 收藏专辑 button is gone once the album is collected. The server must then list Tide
        // Tables alone, so 203 stays unsubscribed.
        waitFor("收藏专辑", present = false)
        assertEquals(listOf("Tide Tables"), (runBlocking { repo.subscribedAlbums() } as OnlineResult.Success).value.items.map { it.name })
    }

    @Test
    fun anOnlinePlaylistIsCreatedAndAnotherUsersIsCollected() {
        launch()
        tap("播放列表")
        waitFor("新建网易云歌单")
        // The button is waited for by text or description above, then clicked by its content
        // description.
        rule.onNodeWithContentDescription("新建网易云歌单").performClick()
        // The name field is composed only after the click, so the test waits for a text field
        // before typing.
        rule.waitUntil(30_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("Road Songs")
        rule.onNodeWithText("创建").performClick()
        waitFor("Road Songs")
        // The server must hold the new playlist under the signed-in user's id, not just show it in
        // the UI.
        assertTrue(server.playlists.values.any { it.name == "Road Songs" && it.ownerId == user().id })
        // The editors' playlist, from Home's recommended row.
        tap("主页")
        // Home's rows are reached by lazy-list item key, here recommended.
        scrollTo("recommended", key = true)
        tap("Evening Drift")
        tap("收藏歌单")
        waitFor("收藏歌单", present = false)
        // After 收藏歌单, the account's playlists from the server must include Evening Drift, the
        // other user's playlist, alongside its own.
        val lists = (runBlocking { repo.userPlaylists() } as OnlineResult.Success).value.items
        assertTrue(lists.any { it.name == "Evening Drift" })
    }

    @Test
    fun anOnlineSongPlayedIsReportedAndShownInTheRecentList() {
        val scenario = launch()
        ownPlaylist()
        playMyMix(scenario)
        // Harbor Lights was left for Low Tide: reported to the stand-in's recent list.
        rule.waitUntil(30_000) {
            (runBlocking { repo.recentSongs() } as? OnlineResult.Success)?.value?.items.orEmpty().any { it.title == "Harbor Lights" }
        }
        // The home row keyed recent shows 网易云最近播放 once the server has recent songs for the
        // account.
        tap("主页")
        scrollTo("recent", key = true)
        waitFor("网易云最近播放")
    }

    @Test
    @Config(qualifiers = "w400dp-h860dp")
    fun aListenTogetherRoomIsCreatedJoinedByIdFromASecondClientAndLeft() {
        val scenario = launch()
        ownPlaylist()
        val vm = vm(scenario)
        playMyMix(scenario)
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Low Tide").fetchSemanticsNodes().size >= 2 }
        rule.onAllNodesWithText("Low Tide").onLast().performClick()
        waitFor("顺序播放")
        // Two clicks on the repeat button: 顺序播放 turns to 列表循环, and that turns to 单曲循环, which keeps
        // the app on the song the room follows.
        rule.onNodeWithContentDescription("顺序播放").performClick()
        rule.onNodeWithContentDescription("列表循环").performClick()
        tap("一起听")
        tap("创建房间")
        waitFor("离开房间")
        // room is set once 离开房间 shows; !! throws otherwise.
        val roomId = vm.listenTogether.state.value.room!!.roomId
        // A second client signs in and joins by the room's id.
        val http = OkHttpClient()
        // Local helper: sends a GET for a server path with an optional Cookie header and parses
        // the body as JSON; a missing body throws.
        fun get(path: String, cookie: String = "") = JSONObject(http.newCall(Request.Builder().url(server.baseUrl + path).header("Cookie", cookie).build()).execute().body!!.string())
        get("/captcha/sent?phone=13900005678")
        // The login response's cookie is cut at the first ';', leaving the name=value pair that
        // the later calls send.
        val cookie = get("/login/cellphone?phone=13900005678&captcha=" + server.sentCodes.getValue("13900005678")).getString("cookie").substringBefore(';')
        // The room check gives the creator's id, which accept needs as inviterId.
        val inviter = get("/listentogether/room/check?roomId=$roomId", cookie).getJSONObject("data").getJSONObject("roomInfo").getString("creatorId")
        // Code 200 means the server let the second account into the room.
        assertEquals(200, get("/listentogether/accept?roomId=$roomId&inviterId=$inviter", cookie).getInt("code"))
        // Members are listed by nickname, Listener plus each phone's last four digits: 1234 for
        // the app's account, 5678 for the second client.
        waitFor("成员：Listener 1234、Listener 5678")
        // The room's song follows the app, which is playing Low Tide, id 304.
        rule.waitUntil(30_000) { server.rooms.getValue(roomId).songId == 304L }
        // The room follows the song the app goes back to (单曲循环 keeps the app on it, and the room's
        // monitor looks every 5 s of the main looper's clock).
        rule.onAllNodes(hasContentDescription("上一首")).onLast().performClick()
        // After 上一首 the app is back on Harbor Lights, so the room must report id 301.
        AppHost.until(rule, "the room on Harbor Lights") { server.rooms.getValue(roomId).songId == 301L }
        tap("离开房间")
        waitFor("创建房间")
        // Leaving removes the room from the server, not just from the screen.
        assertTrue(roomId !in server.rooms)
    }

    private companion object {
        /**
         * The app account's phone; the second client signs in as 13900005678.
         */
        const val PHONE = "13800001234"
    }
}
