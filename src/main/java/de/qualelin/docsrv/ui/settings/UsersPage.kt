/*
 * Renders a table of users from a KVar, with one row per user. The table is rebuilt whenever the
 * KVar is given a new list.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr

/** The host's users: name, e-mail and whether they are admins. */
class UsersPageLambda(private val users: KVar<List<User>>) : (ElementCreator<DivElement>, PageArea) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>, pageArea: PageArea) {
        creator.render(users) { list -> table(fomantic.ui.celled.table).new {
            thead().new {
                tr().new {
                    // Header texts are translated once at build time through the outer creator.
                    th().text(creator.i18n("ui.settings.users.name", "Name"))
                    th().text(creator.i18n("ui.settings.users.email", "E-Mail"))
                    th().text(creator.i18n("ui.settings.users.admin", "Admin"))
                }
            }
            tbody().new {
                list.forEach { user ->
                    tr().new {
                        // Missing name parts are dropped before joining. "Ada" with no last name
                        // gives "Ada" without a trailing space, and no parts at all give an empty
                        // cell.
                        td().text(listOfNotNull(user.firstName, user.lastName).joinToString(" "))
                        td().text(user.emailAdress ?: "")
                        // isAdmin is nullable. Only true shows the check mark; false and null both
                        // leave the cell empty.
                        td().text(if (user.isAdmin == true) "✓" else "")
                    }
                }
            }
        } }
    }
}
