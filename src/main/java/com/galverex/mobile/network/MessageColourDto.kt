/*
 * Pairs a colour id and label with text and background colour strings.
 */
package com.galverex.mobile.network

data class MessageColourDto(val id: String, val label: String, val textColor: String, val backgroundColor: String)
