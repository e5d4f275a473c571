/*
 * Hosts the security form, the tag picker and the pieces that bind SecurityConfig properties.
 * PropertyOrDefaultReversible reads a nullable property with a default and writes changes into a
 * copy.
 */
package de.qualelin.docsrv.ui.forms.system

import de.qualelin.docsrv.model.AttachedTag
import de.qualelin.docsrv.model.SecurityConfig
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.formControl
import kweb.ElementCreator
import kweb.state.KVar
import kweb.state.ReversibleFunction
import kotlin.reflect.KMutableProperty1

fun ElementCreator<*>.security_settings_form(save: (SecurityConfig) -> Unit) {
    formControl { SecuritySettingsFormContent(save)(this, it) }
}

/** Offers the host's tags that are not attached yet; choosing one hands it to [onAdd]. */
fun ElementCreator<*>.addTagDropdown(attachedTags: List<AttachedTag>, onAdd: (Tag) -> Unit) {
    // Tags are matched by _id, so a tag already attached is left out; with none left, no dropdown
    // is added.
    val tags = db().tags.find().toList().filter { tag -> attachedTags.none { it._id == tag._id } }
    if (tags.isEmpty()) return
    val options = mapOf("" to i18n("ui.forms.system.addTagDropdown.placeholder", "Tag hinzufügen")) + tags.associate { (it._id ?: "") to (it.name ?: "") }
    dropdown(options, KVar("")).onSelect { id -> tags.firstOrNull { it._id == id }?.let(onAdd) }
}

/**
 * Refers to acceptSignaturesByUnverifiedKeys without reading it.
 */
internal val SecurityConfigSignatureProperty = SecurityConfig::acceptSignaturesByUnverifiedKeys

/** Reads a nullable property with a default, and writes a change into a copy, so that the KVar's listeners see it. */
internal class PropertyOrDefaultReversible<V : Any>(
    private val property: KMutableProperty1<SecurityConfig, V?>,
    private val default: V,
    label: String
) : ReversibleFunction<SecurityConfig, V>(label) {
    /**
     * With a default of false, a config whose property is null gives false.
     */
    override fun invoke(from: SecurityConfig): V = property.get(from) ?: default

    /**
     * copy() makes a new object and the property is set on it, so original stays unchanged and the
     * KVar gets a different object.
     */
    override fun reverse(original: SecurityConfig, change: V): SecurityConfig = original.copy().also { property.set(it, change) }
}
