package com.galverex.mobile

import androidx.test.core.app.ApplicationProvider
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.prefs.SessionStore
import com.galverex.stub.StubServer
import com.galverex.stub.issueTokens
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stand-in server on a free loopback port and saves its URL as the app's API base
 * before the activity starts; with [signedInAs], the session of that user is saved too, so the
 * app opens on the dashboard. Put it outside the compose rule (RuleChain).
 */
class StubRule(private val signedInAs: String? = null) : ExternalResource() {
    val server = StubServer()
    val store: SessionStore by lazy { SessionStore(ApplicationProvider.getApplicationContext()) }

    override fun before() {
        val url = server.start()
        runBlocking {
            store.clearSession()
            store.saveApiBaseUrl(url)
            signedInAs?.let {
                val (access, refresh) = server.issueTokens(it)
                store.saveSession(access, refresh, it)
            }
        }
    }

    override fun after() {
        server.stop()
        ApiClient.setToken(null)
    }
}
