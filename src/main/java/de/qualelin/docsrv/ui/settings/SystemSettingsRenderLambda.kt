package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.adminRequired
import de.qualelin.docsrv.ui.pageBorderAndTitle
import kweb.Element
import kweb.ElementCreator

object SystemSettingsRenderLambda : (ElementCreator<Element>, String) -> Unit {
    override fun invoke(render: ElementCreator<Element>, subPage: String) {
        // An unknown sub-page name makes valueOf throw here, before the admin check runs;
        // uppercasing lets "mail" select MAIL.
        val activeItem = SystemSettingsActiveItem.valueOf(subPage.uppercase())
        render.adminRequired {
            pageBorderAndTitle(i18n("ui.settings.system.pageTitle", "Einstellungen"), content = SystemSettingsPageLambda(activeItem))
        }
    }
}
