/*
 * Looks up a reachable API base URL, passing the saved one as the preferred choice, then reloads
 * devices.
 */
package com.galverex.mobile

import com.galverex.mobile.network.ApiUrlResolver
import com.galverex.mobile.prefs.SessionStore

suspend fun resolveApiBaseUrlAndRefresh(sessionStore: SessionStore, vm: MobileViewModel) {
    val saved = sessionStore.loadApiBaseUrl()
    // First parameter keeps its default value
    val resolved = ApiUrlResolver.resolveReachable(preferred = saved)
    // Only a non-null result overwrites the stored URL, and the device refresh runs either way.
    if (resolved != null) sessionStore.saveApiBaseUrl(resolved)
    vm.refreshDevices()
}
