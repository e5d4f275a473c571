package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.adminRequired
import de.qualelin.docsrv.ui.pageBorderAndTitle
import kweb.Element
import kweb.ElementCreator

object SystemSettingsRenderLambda : (ElementCreator<Element>, String) -> Unit {
    override fun invoke(creator: ElementCreator<Element>, subPage: String) {
        // An unknown sub-page name opens the design section, as /settings/system does; uppercasing
        // lets "mail" select MAIL.
        val activeItem = SystemSettingsActiveItem.values().firstOrNull { it.name == subPage.uppercase() } ?: SystemSettingsActiveItem.DESIGN
        creator.adminRequired {
            pageBorderAndTitle(i18n("ui.settings.system.pageTitle", "Einstellungen"), content = SystemSettingsPageLambda(activeItem))
        }
    }
}
