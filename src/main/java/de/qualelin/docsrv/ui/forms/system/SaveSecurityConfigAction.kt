/*
 * Hands whatever SecurityConfig secConf holds when invoked to the save callback, so earlier
 * in-place edits are saved.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.SecurityConfig
import kweb.state.KVar

internal class SaveSecurityConfigAction(private val saveAction: (SecurityConfig) -> Unit, private val secConf:KVar<SecurityConfig>) : () -> Unit {
  override fun invoke() {
    saveAction(secConf.value)
  }
}
