/*
 * Builds the security settings form around one KVar of SecurityConfig, seeded from the stored
 * config or a fresh default. A reactive hint, the signature checkbox, the key selector and the
 * QR-code mode field all work on that KVar, and the submit button saves its value when clicked.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.docsrv.ui.formSubmitButton
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

internal class SecuritySettingsFormContent(
  private val saveAction: (SecurityConfig) -> Unit
) : (ElementCreator<*>, FormControl) -> Unit {
  override fun invoke(ec: ElementCreator<*>, formCtrl: FormControl) {
    val conf = ec.db().currentConfig.security ?: SecurityConfig()
    val secConf = KVar(conf)

    // Shows SecurityConfigIsInvalidHint when a default key is set but the unverified-signature
    // flag is still null, and SepNoKeyWarning when no default key is set but the flag is true;
    // otherwise it shows nothing.
    ec.render(secConf) { conf ->
      if (conf.defaultKeyForAnonymousSubmissions != null && conf.acceptSignaturesByUnverifiedKeys == null) SecurityConfigIsInvalidHint.factory(this)
      else if (conf.defaultKeyForAnonymousSubmissions == null && conf.acceptSignaturesByUnverifiedKeys == true) SepNoKeyWarning.factory(this)
    }

    ec.checkBoxInput(
      labelText = ec.i18n("ui.forms.system.securitySettingsForm.acceptSignaturesFromUnverifiedKeysCheckbox", "Signaturen von unverifizierten Standortzertifikaten akzeptieren."),
      kVarBool = secConf.map(PropertyOrDefaultReversible(SecurityConfigSignatureProperty, false, "prop: " + SecurityConfigSignatureProperty.name))
    )
    ec.div(fomantic.ui.divider.hidden)
    // Maps each stored key's _id to its verbose name, with a missing name shown as empty text.
    val keyOptions: Map<String, String> = ec.db().keys.find().map { keyData ->
      keyData._id to (keyData.verboseName ?: "")
    }.toMap()
    ec.div(fomantic.ui.field).new { KeySelectionBuilder(keyOptions, secConf)(this) }
    ec.div(fomantic.ui.divider.hidden)
    ec.div(fomantic.ui.field).new { QrCodeModeFieldBuilder(secConf)(this) }
    ec.formSubmitButton(formCtrl, action = SaveSecurityConfigAction(saveAction, secConf))
  }
}
