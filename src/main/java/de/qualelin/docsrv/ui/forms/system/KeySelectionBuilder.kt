/*
 * Adds a label and a dropdown that pick the key for anonymous submissions, starting from the key
 * in secConf. Each choice replaces secConf's value with a copy that holds the chosen key id, so
 * listeners on secConf see every change.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

internal class KeySelectionBuilder(private val keyOptions: Map<String, String>, private val secConf: KVar<SecurityConfig>) : (ElementCreator<DivElement>) -> Unit {
  override fun invoke(creator: ElementCreator<DivElement>) {
    creator.label().i18nText(
      "ui.forms.system.securitySettingsForm.anonymousSubmissionKeyLabel",
      "Schlüssel für anonyme Einreichungen"
    )
    // A new SecurityConfig value, so that the form's hints follow the choice.
    creator.dropdown(keyOptions, KVar(secConf.value.defaultKeyForAnonymousSubmissions ?: "")).onSelect { keyId ->
      secConf.value = secConf.value.copy(defaultKeyForAnonymousSubmissions = keyId)
    }
  }
}
