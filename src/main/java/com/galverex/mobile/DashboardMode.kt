/*
 * Lists the four modes the dashboard can switch between.
 */
package com.galverex.mobile

enum class DashboardMode { GROUPS, PLAYLISTS, SCHEDULES, DEVICES }
