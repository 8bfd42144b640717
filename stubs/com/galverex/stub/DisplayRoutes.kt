package com.galverex.stub

/** Displays: the list of the account's displays ("devices" of stubs/data/displays.json). */
fun StubServer.displayRoutes() {
    route("GET", "mobile/devices") { table("devices") }
}
