package com.pelleria.assess.task

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pelleria.assess.AppHost
import com.pelleria.assess.AppHost.screenTexts
import com.pelleria.assess.AppHost.waitForText
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class TodoListJobTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<com.pelleria.assess.MainActivity>? = null

    @Before
    fun freshData() = StubServer.reset()

    /**
     * Each test starts its own activity and Koin context. stopKoin clears the global Koin context
     * so that the next test can start it again.
     */
    @After
    fun tearDown() {
        scenario?.close()
        stopKoin()
    }

    @Test
    fun pendingListIsSearchedFilteredPagedAndOpensTheTask() {
        scenario = compose.startSignedIn()
        // ten newer tasks push the seeded 陈建国 (2002) and 王秀英 (2001) onto the second page
        repeat(10) { createTask() }

        compose.onNodeWithText("待评估列表").performClick()
        compose.waitForText("评估编号", 30_000)
        // The list is the only node found by a scroll-to-index action.
        val list = compose.onNode(hasScrollToIndexAction())
        // Index 9 is the tenth card, which is the end of a first page of ten.
        list.performScrollToIndex(9)
        // the second page arrives: 12 cards and the footer
        compose.waitUntil(30_000) { runCatching { list.performScrollToIndex(12) }.isSuccess }
        compose.waitForText("没有更多数据了", 30_000)
        assertTrue(compose.screenTexts().contains("王秀英"))

        // search by ID card number: only 陈建国
        compose.onNode(hasSetTextAction()).performTextInput("330106194807210032")
        compose.onNode(hasText("搜索") and hasClickAction()).performClick()
        // The search is done once the seeded 王秀英, shown before the search, is gone.
        compose.waitUntil(30_000) { !compose.screenTexts().contains("王秀英") }
        assertTrue(compose.screenTexts().contains("陈建国"))

        // clearing the field resets the search (debounced)
        compose.onNode(hasSetTextAction()).performTextClearance()
        // Assessment numbers start with PG. More than one on screen means the full list is back,
        // not the single search hit.
        compose.waitUntil(30_000) { compose.screenTexts().count { it.startsWith("PG") } > 1 }

        // the 评估中 tab shows only 刘桂兰's task in progress
        compose.onNodeWithText("评估中").performClick()
        compose.waitForText("刘桂兰", 30_000)
        assertFalse(compose.screenTexts().contains("陈建国"))

        compose.onNodeWithText("刘桂兰").performClick()
        compose.waitForText("评估对象信息", 30_000)
        compose.waitForText("PG202505220001", 30_000)
        compose.waitForText("进行中", 30_000)
    }

    @Test
    fun aSearchOrRefreshReplacesTheLoadStillRunning() {
        scenario = compose.startSignedIn()
        repeat(10) { createTask() }
        // This view model is driven without the UI. Each wait below idles the Robolectric main
        // looper so that work posted to the main thread runs.
        val todo = TodoEvaluatedListViewModel()
        // a search made while the first load is still running: the search's result is shown
        todo.getData()
        todo.updateSearchQuery("王秀英")
        // The view model must drop the unfiltered first load and keep only the search started
        // after it.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !todo.isLoading }
        assertEquals(listOf("王秀英"), todo.items.map { it.elderName })

        // a refresh while the next page is loading: the first page alone, and paging goes on from it
        todo.updateSearchQuery("")
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !todo.isLoading }
        // loadMore starts page 2, and getData immediately starts a refresh. Ten items and
        // currentPage 1 mean the page-2 result was not appended.
        todo.loadMore()
        todo.getData()
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !todo.isLoading && !todo.isLoadingMore }
        assertEquals(10, todo.items.size)
        assertEquals(1, todo.currentPage)
    }

    private fun createTask() {
        val body = """{"orgId":"1891658115632934915","assessorId":"1","assessorIdDeputy":"2"}"""
        val request = Request.Builder().url(StubServer.baseUrl + "/aea/taskTotal/usrapi/add")
            .header("Authorization", "Bearer " + com.pelleria.assess.user.accessToken)
            .post(body.toRequestBody("application/json".toMediaType())).build()
        // The stub server wraps replies as {code,msg,data}, so a code other than 200 fails the
        // test at once. The use block closes the response.
        OkHttpClient().newCall(request).execute().use { assertTrue(it.body!!.string().contains("\"code\":200")) }
    }

    companion object {
        /**
         * The server runs for the whole class, and each test only resets its data.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            AppHost.startServer()
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = StubServer.stop()
    }
}
