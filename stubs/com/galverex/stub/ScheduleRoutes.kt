package com.galverex.stub

/** Schedules. */
fun StubServer.scheduleRoutes() {
}
