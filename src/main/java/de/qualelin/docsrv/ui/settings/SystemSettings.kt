/*
 * Re-renders the system settings page through SystemSettingsRenderLambda each time the item name
 * held in the KVar changes. The enum's declaration order is the order the menu shows.
 */
package de.qualelin.docsrv.ui.settings

import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.render

enum class SystemSettingsActiveItem { HOST, MAIL, WORKFLOW, DESIGN, SEARCH, SECURITY, TAGS, TEMPLATES, INFO, TRANSLATION }

/** The system settings page, showing the item that [item] names. */
fun handleSystemSettings(creator: ElementCreator<*>, item: KVar<String>) {
    creator.render(item) { SystemSettingsRenderLambda(this, it) }
}
