package de.qualelin.docsrv.ui.auth

import kweb.ElementCreator
import kweb.WebBrowser

fun handleRegister(browser: WebBrowser, creator: ElementCreator<*>): Unit = TODO("accounts")

fun ElementCreator<*>.handleLogin(): Unit = TODO("accounts")

fun ElementCreator<*>.showPasswordResetRequestForm(): Unit = TODO("accounts")

fun ElementCreator<*>.showPasswordResetForm(): Unit = TODO("accounts")
