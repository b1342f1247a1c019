package com.ixrivan.dispatch

/** The screens Root stacks; the arguments are the ones Root passes. */
sealed class Screen {
    data object Login : Screen()
    data object Register : Screen()
    data object Main : Screen()
    data class Chat(val room: String, val title: String) : Screen()
    data class Profile(val name: String) : Screen()
    data class Group(val id: Int, val name: String, val custom: Boolean) : Screen()
    data class Call(val peer: String, val kind: String, val room: String, val incomingId: Int = 0) : Screen()
    data class Monitor(val name: String, val code: String, val online: Boolean) : Screen()
    data class Board(val room: String, val title: String) : Screen()
    data object Emergency : Screen()
    data object Password : Screen()
    data object Notices : Screen()
    data object Inbox : Screen()
    data object About : Screen()
    data object Recommend : Screen()
    data object Storage : Screen()
    data object Records : Screen()
    data object Account : Screen()
}
