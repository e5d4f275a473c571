/*
 * Holds the pieces of the page header as function objects that the header builder calls with an
 * element creator or an event. The toast draws itself from PageArea state, and the brand and
 * settings items fill menu entries. The click handlers log out, switch the language through the
 * UI_LANG cookie, or send a scanned doctag to the matching page.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.db
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.html.events.MouseEvent
import kweb.i
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.util.json

/** The toast of the page area, shown while it is visible. */
internal class PageHeaderToast(private val area: PageArea) : (ElementCreator<Element>, Boolean) -> Unit {
    override fun invoke(creator: ElementCreator<Element>, visible: Boolean) {
        if (!visible) return
        // The kind and message are read when the toast is drawn, so showToast sets them before it
        // makes the toast visible.
        val toast = creator.div(fomantic.ui.message).addClasses(area.toastKind.cssClass, "page-toast")
        toast.setAttributeRaw("style", "position: fixed; top: 4em; right: 1em; z-index: 2000; margin: 0;")
        toast.new {
            // Closing sets the shared visibility flag back to false rather than removing the
            // element here.
            i(fomantic.close.icon).on.click { area.toastVisible.value = false }
            span().text(area.toastMessage)
        }
    }
}

/** The brand item: the design's title beside the QR code icon that opens the scan dialog. */
internal class DesignItemBuilder(private val design: DesignConfig) : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>) {
        creator.element("i", mapOf("class" to "qrcode icon".json))
        creator.span().text(design.headerTitle ?: "docsrv")
    }
}

internal object SystemSettingsLinkAction : (ElementCreator<Element>) -> Unit {
    override fun invoke(creator: ElementCreator<Element>) {
        creator.element("i", mapOf("class" to "cog icon".json))
        creator.span().i18nText("ui.base.settingsButton", "Einstellungen")
    }
}

/** Posts to /logout, which ends the session and goes on to the login page. */
internal class LogoutClick(private val logoutButton: Element) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        // The button is disabled at once, so a second click cannot start another logout.
        logoutButton.addClasses("disabled")
        // A real form POST makes the browser leave the page and follow the server's answer.
        logoutButton.browser.callJsFunction(
            "var f = document.createElement('form'); f.method = 'post'; f.action = '/logout'; document.body.appendChild(f); f.submit();"
        )
    }
}

/** The flag of the current language, with the other languages to choose from. */
internal class FlagDropdownItem(private val flag: String) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.element("i", mapOf("class" to "$flag flag".json))
        creator.div(fomantic.menu).new {
            supportedLocales.forEach { supported ->
                div(fomantic.item).on.click {
                    // Writes the same cookie that createUiLanguageCookie builds, then reloads, so
                    // the next load finds the choice through getOrDetectBrowserLanguage; the
                    // language code fills the {} slot as a JSON argument.
                    browser.callJsFunction(
                        "document.cookie = '$UI_LANGUAGE_COOKIE=' + {} + '; path=/; max-age=31536000; SameSite=Lax'; location.reload();",
                        supported.locale.language.json
                    )
                }.new { element("i", mapOf("class" to "${supported.flag} flag".json)) }
            }
        }
    }
}

/** Opens the scanned document: this host's at /d/{id}, another host's at /d/{id}/{hostname}. */
internal class ScanModalAction(private val creator: ElementCreator<*>, private val area: PageArea) : (DocumentId?) -> Unit {
    override fun invoke(documentId: DocumentId?) {
        when {
            documentId == null -> area.showToast(
                creator.i18n("ui.modals.scanDoctagModal.noDoctag", "Auf dem Bild wurde kein DocTag gefunden."), ToastKind.Warning
            )
            // A doctag of the current host's configured hostname opens locally; any other opens
            // through the route that carries its hostname.
            documentId.hostname == creator.db().currentConfig.hostname -> creator.browser.navigateTo("/d/${documentId.documentId}")
            else -> creator.browser.navigateTo("/d/${documentId.documentId}/${documentId.hostname}")
        }
    }
}

internal class ScanModalClick(private val scanModal: ModalView) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) = scanModal.open()
}
