package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.ui.PageArea
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.render

enum class SystemSettingsActiveItem { HOST, MAIL, WORKFLOW, DESIGN, SEARCH, SECURITY, TAGS, TEMPLATES, INFO, TRANSLATION }

/** The system settings page, showing the item that [item] names. */
fun handleSystemSettings(creator: ElementCreator<*>, item: KVar<String>) {
    creator.render(item) { SystemSettingsRenderLambda(this, it) }
}

class SystemSettingsPageLambda(private val activeItem: SystemSettingsActiveItem) : (ElementCreator<DivElement>, PageArea) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>, pageArea: PageArea): Unit = TODO("settings")
}

class SystemSettingsHostLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (String) -> Unit {
    override fun invoke(hostname: String): Unit = TODO("settings")
}

class SystemSettingsDesignLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (DesignConfig) -> Unit {
    override fun invoke(design: DesignConfig): Unit = TODO("settings")
}

class SystemSettingsSecurityLambda(private val creator: ElementCreator<*>) : (SecurityConfig) -> Unit {
    override fun invoke(security: SecurityConfig): Unit = TODO("settings")
}

class SystemSettingsTranslationLambda(private val creator: ElementCreator<*>, private val pageArea: PageArea) : (String?, String?) -> Unit {
    override fun invoke(url: String?, apiKey: String?): Unit = TODO("settings")
}

fun ElementCreator<*>.handleTemplateSettings(userName: String): Unit = TODO("settings")
