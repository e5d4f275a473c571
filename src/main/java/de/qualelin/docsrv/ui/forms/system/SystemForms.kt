package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.OutboundMailConfig
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.PageArea
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.formControl
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.ReversibleFunction
import kotlin.reflect.KMutableProperty1

fun ElementCreator<*>.hostnameEditForm(hostname: String, save: (String) -> Unit): Unit = TODO("settings")

fun ElementCreator<*>.mailSettingsEditForm(outbound: OutboundMailConfig, inbound: InboundMailConfig, save: (OutboundMailConfig, InboundMailConfig) -> Unit): Unit = TODO("settings")

fun ElementCreator<*>.workflowListEditForm(pageArea: PageArea): Unit = TODO("settings")

fun ElementCreator<*>.designForm(design: DesignConfig, save: (DesignConfig) -> Unit): Unit = TODO("settings")

fun ElementCreator<*>.search_settings_form(): Unit = TODO("settings")

fun ElementCreator<*>.security_settings_form(save: (SecurityConfig) -> Unit) {
    formControl { SecuritySettingsFormContent(save)(this, it) }
}

fun ElementCreator<*>.tag_settings_form(pageArea: PageArea): Unit = TODO("settings")

fun ElementCreator<*>.systemInfoView(): Unit = TODO("settings")

fun ElementCreator<*>.translationSettingsForm(url: String?, apiKey: String?, save: (String?, String?) -> Unit): Unit = TODO("settings")

/** Offers the host's tags that are not attached yet; choosing one hands it to [onAdd]. */
fun ElementCreator<*>.addTagDropdown(attachedTags: List<AttachedTag>, onAdd: (Tag) -> Unit) {
    val tags = db().tags.find().toList().filter { tag -> attachedTags.none { it._id == tag._id } }
    if (tags.isEmpty()) return
    val options = mapOf("" to i18n("ui.forms.system.addTagDropdown.placeholder", "Tag hinzufügen")) + tags.associate { (it._id ?: "") to (it.name ?: "") }
    dropdown(options, KVar("")).onSelect { id -> tags.firstOrNull { it._id == id }?.let(onAdd) }
}

internal object SecurityConfigIsInvalidHint {
    val factory: (ElementCreator<*>) -> Unit = { TODO("settings") }
}

internal object SepNoKeyWarning {
    val factory: (ElementCreator<*>) -> Unit = { TODO("settings") }
}

internal val SecurityConfigSignatureProperty = SecurityConfig::acceptSignaturesByUnverifiedKeys

/** Reads a nullable property with a default, and writes a change back into the object. */
internal class PropertyOrDefaultReversible<T, V : Any>(
    private val property: KMutableProperty1<T, V?>,
    private val default: V,
    label: String
) : ReversibleFunction<T, V>(label) {
    override fun invoke(from: T): V = property.get(from) ?: default

    override fun reverse(original: T, change: V): T = original.also { property.set(it, change) }
}
