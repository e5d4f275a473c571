/*
 * Serves the first-run setup page of a host. When any config document exists, the visitor is sent
 * to /login. Otherwise the page shows a host name field prefilled with the browser's host, plus
 * the shared new-user fields. Submitting saves the config under the database's hostname key and
 * creates the first user as an admin.
 */
package de.qualelin.docsrv.ui.admin

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.host
import de.qualelin.docsrv.ui.auth.formField
import de.qualelin.docsrv.ui.auth.userFields
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formSubmitButton
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.docsrv.ui.pageBorderAndTitle
import kweb.ElementCreator
import kweb.InputType
import kweb.WebBrowser
import org.litote.kmongo.save

/** First run of a host: its host name and the first user, an admin. Offered only while the host has no settings. */
fun handleInstall(browser: WebBrowser, creator: ElementCreator<*>) {
    if (creator.db().config.countDocuments() > 0) {
        browser.navigateTo("/login")
        return
    }
    creator.pageBorderAndTitle(creator.i18n("ui.admin.install.pageTitle", "Einrichtung")) { content, _ ->
        content.formControl { formCtrl ->
            val hostname = formField(formCtrl, i18n("ui.admin.install.hostname", "Hostname"), InputType.text, browser.host())
            val createUser = userFields(formCtrl)
            displayErrorMessages(formCtrl)
            formSubmitButton(formCtrl, i18n("ui.admin.install.submit", "Einrichten")) {
                // Checked again on submit because another session may have finished setup while
                // this page stayed open; in that case the submit only redirects.
                if (db().config.countDocuments() == 0L) {
                    db().config.save(DocsrvConfig(_id = db().hostname, hostname = hostname.value.value.trim()))
                    createUser(true)
                }
                browser.navigateTo("/login")
            }
        }
    }
}
