/*
 * Renders one section of the system settings page, chosen by the active item, into a div creator.
 * Most branches hand a form builder the current stored config and a save handler object. The mail
 * branch is the exception. It blanks the stored OAuth2 client secret before the form sees it. On
 * submit it encrypts a newly typed secret or keeps the earlier one, then saves the reloaded config
 * and shows a toast.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.authenticatedUser
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.services.TokenEncryptionService
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.ToastKind
import de.qualelin.docsrv.ui.forms.system.designForm
import de.qualelin.docsrv.ui.forms.system.hostnameEditForm
import de.qualelin.docsrv.ui.forms.system.mailSettingsEditForm
import de.qualelin.docsrv.ui.forms.system.search_settings_form
import de.qualelin.docsrv.ui.forms.system.security_settings_form
import de.qualelin.docsrv.ui.forms.system.systemInfoView
import de.qualelin.docsrv.ui.forms.system.tag_settings_form
import de.qualelin.docsrv.ui.forms.system.translationSettingsForm
import de.qualelin.docsrv.ui.forms.system.workflowListEditForm
import kweb.DivElement
import kweb.ElementCreator
import org.litote.kmongo.save

/**
 * Holds the section to show and the page area used for toasts; each invoke renders only the branch
 * that matches activeItem.
 */
class SystemSettingsItemLambda(private val activeItem: SystemSettingsActiveItem, private val pageArea: PageArea) : (ElementCreator<DivElement>)->Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        when (activeItem) {
            // The form starts from the stored hostname, and saving is delegated to
            // SystemSettingsHostLambda.
            SystemSettingsActiveItem.HOST -> creator.hostnameEditForm(creator.db().currentConfig.hostname, SystemSettingsHostLambda(creator, pageArea))
            SystemSettingsActiveItem.MAIL -> {
                val conf = creator.db().currentConfig
                // This snapshot is taken at render time, and the submit handler later reads the
                // previous secret from it, not from the config reloaded on submit.
                val existingInbound = conf.inboundMail
                // The stored secret is not handed to the form
                val inboundForUi = (existingInbound ?: InboundMailConfig()).let { inbound ->
                    inbound.copy(
                        oauth2Config = inbound.oauth2Config?.copy(
                            clientSecret = "" // Empty placeholder - user must re-enter or keep existing
                        )
                    )
                }
                // A missing outbound config falls back to a default OutboundMailConfig; the
                // callback receives the edited outbound and inbound values.
                creator.mailSettingsEditForm(conf.outboundMail ?: OutboundMailConfig(), inboundForUi) { outbound, inbound ->
                    val latestConf = creator.db().currentConfig
                    // Check if we should preserve the existing secret or encrypt the new one
                    val finalInbound = inbound.copy(
                        oauth2Config = inbound.oauth2Config?.let { newConfig ->
                            val existingSecret = existingInbound?.oauth2Config?.clientSecret
                            val submittedSecret = newConfig.clientSecret

                            // If the user types "abc", the stored secret becomes the result of
                            // encrypting "abc". If the field is left empty, the value stored
                            // before rendering is reused unchanged, or null if that value was
                            // blank or absent.
                            when {
                                // User submitted a new secret -> encrypt it
                                !submittedSecret.isNullOrBlank() -> {
                                    newConfig.copy(
                                        clientSecret = TokenEncryptionService.encryptTokenBestEffort(submittedSecret)
                                    )
                                }
                                // No new secret submitted -> keep existing
                                else -> {
                                    newConfig.copy(
                                        clientSecret = existingSecret?.takeIf { it.isNotBlank() }
                                    )
                                }
                            }
                        }
                    )
                    // Outbound settings are stored exactly as submitted, with no secret handling.
                    latestConf.outboundMail = outbound
                    latestConf.inboundMail = finalInbound
                    // The whole config document is written back through the config collection, not
                    // just the mail fields.
                    creator.db().config.save(latestConf)
                    pageArea.showToast(creator.i18n("ui.settings.keys.mailSettingsChanged", "E-Mail-Einstellungen geändert"), ToastKind.Success)
                }
            }
            SystemSettingsActiveItem.WORKFLOW -> creator.workflowListEditForm(pageArea)
            SystemSettingsActiveItem.DESIGN -> creator.designForm(creator.db().currentConfig.design ?: DesignConfig(), SystemSettingsDesignLambda(creator, pageArea))
            SystemSettingsActiveItem.SEARCH -> creator.search_settings_form()
            SystemSettingsActiveItem.SECURITY -> creator.security_settings_form(SystemSettingsSecurityLambda(creator))
            SystemSettingsActiveItem.TAGS -> creator.tag_settings_form(pageArea)
            SystemSettingsActiveItem.TEMPLATES -> {
                // Joins first and last name with a space and skips null parts, so a user with only
                // firstName "Ada" yields "Ada".
                val user = listOfNotNull(creator.browser.authenticatedUser?.firstName, creator.browser.authenticatedUser?.lastName).joinToString(" ")
                // A blank joined name falls back to the email address, then to "unknown" when
                // there is no authenticated user.
                val name = if (user.isBlank()) creator.browser.authenticatedUser?.emailAdress ?: "unknown" else user
                creator.handleTemplateSettings(name)
            }
            SystemSettingsActiveItem.INFO -> creator.systemInfoView()
            SystemSettingsActiveItem.TRANSLATION -> {
                creator.translationSettingsForm(
                    url = creator.db().currentConfig.libreTranslateUrl,
                    apiKey = creator.db().currentConfig.libreTranslateApiKey,
                    save = SystemSettingsTranslationLambda(creator, pageArea)
                )
            }
            else -> {
            }
        }
    }
}
