package com.galverex.stub

/** Instant messages, widgets and notifications. */
fun StubServer.messageRoutes() {
}
