/*
 * Sets qrCodeMode on the current SecurityConfig in place from the selected key, which must be an
 * exact QrCodeMode constant name.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.QrCodeMode
import de.qualelin.docsrv.model.SecurityConfig
import kweb.state.KVar

internal class QrCodeModeSelectHandler(private val secConf:KVar<SecurityConfig>):(String?) -> Unit {
  override fun invoke(selectedKey: String?) {
    secConf.value.qrCodeMode = QrCodeMode.valueOf(selectedKey!!)
  }
}
