/*
 * Builds the user settings page for admins only. All users are loaded from the database once into
 * a KVar, which is passed to UsersPageLambda inside the page frame.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.adminRequired
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.pageBorderAndTitle
import kweb.ElementCreator
import kweb.state.KVar

fun ElementCreator<*>.handleUsersSettings() {
    this.adminRequired {
        val users: KVar<List<User>> = KVar(db().users.find().toList())
        pageBorderAndTitle(i18n("ui.settings.users.pageTitle", "Einstellungen"), content = UsersPageLambda(users))
    }
}
