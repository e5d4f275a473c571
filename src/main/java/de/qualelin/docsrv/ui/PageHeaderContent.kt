/*
 * Fills a header div with menu items: a toast shown from area.toastVisible, a scan modal, and, for
 * a signed-in user, scan, settings and logout items. It ends with a language dropdown and returns
 * the script that activates it.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.ui.modals.scanDoctagModal
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.a
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.render

internal class PageHeaderContent(
    private val area: PageArea,
    private val design: DesignConfig
) : (ElementCreator<out DivElement>) -> Element? {

    override fun invoke(creator: ElementCreator<out DivElement>): Element? {
        creator.render(area.toastVisible, block = PageHeaderToast(area))

        // The modal is built first so the scan item's click handler can hold a reference to it.
        val scanModal = scanDoctagModal(creator, ScanModalAction(creator, area))

        if (getAuthenticatedUser(creator.browser) != null) {
            creator.a(fomantic.item.withColor("white"), href = "#").apply {
                on.click(ScanModalClick(scanModal))
            }.new { DesignItemBuilder(design)(this) }
            // Settings link is hidden only for users explicitly marked as non-admin
            if (getAuthenticatedUser(creator.browser)?.isAdmin != false) {
                creator.a(fomantic.item, href = "/settings/system").new { SystemSettingsLinkAction(this) }
            }
            creator.a(fomantic.item, href = "#").let { logoutButton ->
                logoutButton.on.click(LogoutClick(logoutButton))
                logoutButton.i18nText("ui.base.logoutButton", "Abmelden")
            }
        }

        // If no supported locale matches the session language, the method returns null here,
        // adding neither the dropdown nor its script.
        val flag = supportedLocales.find { it.locale == getSessionLanguage(creator.browser) }?.flag ?: return null

        creator.div(fomantic.ui.dropdown.item).new { FlagDropdownItem(flag)(this) }
        // This script initialises every .ui.dropdown on the page, so it must come after the flag
        // div.
        return creator.element("script").innerHTML(
            "(function() {\n    \$('.ui.dropdown').dropdown();\n\n})();"
        )
    }
}
