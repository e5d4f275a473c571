/*
 * Renders the QR-code-mode setting of the security form as a label, a dropdown of three localized
 * modes and a help paragraph. The dropdown starts on the stored mode, or on INTERACTIVE when none
 * is set. Each selection goes to QrCodeModeSelectHandler, which writes it into the shared secConf
 * KVar.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.QrCodeMode
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p
import kweb.state.KVar
import kweb.util.json

internal class QrCodeModeFieldBuilder(private val secConf: KVar<SecurityConfig>) : (ElementCreator<DivElement>) -> Element {
  override fun invoke(ec: ElementCreator<DivElement>): Element {
    ec.label().i18nText(
      "ui.forms.system.securitySettingsForm.qrCodeModeLabel",
      "QR-Code-Ziel für vom System erzeugte DocTags"
    )
    // Keys are the QrCodeMode constant names, so the select handler can turn the selected key back
    // into the enum with valueOf.
    val options = mapOf(
      QrCodeMode.INTERACTIVE.name to ec.i18n(
        "ui.forms.system.securitySettingsForm.qrCodeModeInteractiveOption",
        "Immer interaktive Ansicht verwenden"
      ),
      QrCodeMode.DIRECT_PDF.name to ec.i18n(
        "ui.forms.system.securitySettingsForm.qrCodeModeDirectOption",
        "Immer direkte PDF-URL verwenden"
      ),
      QrCodeMode.CHOOSE_ON_UPLOAD.name to ec.i18n(
        "ui.forms.system.securitySettingsForm.qrCodeModeManualOption",
        "Beim Hochladen auswählen"
      )
    )
    val currentMode = secConf.value.qrCodeMode ?: QrCodeMode.INTERACTIVE
    ec.dropdown(options, KVar(currentMode.name)).onSelect(QrCodeModeSelectHandler(secConf))
    // The help paragraph is created last and is returned as the builder's result.
    return ec.p(mapOf("style" to "margin: 0.35em 0 0 0; color: #6b7280; font-size: 0.92em;".json)).i18nText(
      "ui.forms.system.securitySettingsForm.qrCodeModeHelpText",
      "Legt fest, wohin der QR-Code neu erzeugter Dokumente verweist: auf die interaktive Ansicht, direkt auf das PDF oder wählbar pro Dokument beim Hochladen. Extern vorgegebene DocTag-URLs sind hiervon nicht betroffen."
    )
  }
}
