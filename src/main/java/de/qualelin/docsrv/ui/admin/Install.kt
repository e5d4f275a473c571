package de.qualelin.docsrv.ui.admin

import kweb.ElementCreator
import kweb.WebBrowser

fun handleInstall(browser: WebBrowser, creator: ElementCreator<*>): Unit = TODO("accounts")
