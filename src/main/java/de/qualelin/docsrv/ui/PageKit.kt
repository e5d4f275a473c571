/*
 * Provides the building blocks that pages assemble with kweb and Fomantic UI: the header with its
 * toast area, modals, validated forms, checkboxes, buttons and dropdowns. Browser-side behaviour
 * runs through callJsFunction, which fills each {} with a JSON argument in order. PageArea and
 * FormControl keep state in KVars that render blocks watch, so changing those values redraws the
 * bound parts. Dropdown gets the user's selections back from the browser through a websocket
 * callback.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.model.DesignConfig
import de.qualelin.docsrv.model.db
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.InputType
import kweb.WebBrowser
import kweb.button
import kweb.div
import kweb.input
import kweb.label
import kweb.li
import kweb.new
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.plugins.fomanticUI.fomantic
import kweb.set
import kweb.state.KVar
import kweb.state.render
import kweb.ul
import kweb.util.json
import kotlin.random.Random

/** Loads [url] as a new page, so that Ktor routes such as /login are reached too. */
fun WebBrowser.navigateTo(url: String) = callJsFunction("window.location.href = {};", url.json)

enum class ToastKind(val cssClass: String) { Success("positive"), Info("info"), Warning("warning"), Error("negative") }

/** The page's shared parts below the header: the toast message that any form can show. */
class PageArea {
    /**
     * The toast renderer watches this flag; toastMessage and toastKind are plain fields that it
     * reads when the flag turns true.
     */
    val toastVisible = KVar(false)
    var toastMessage = ""
        private set
    var toastKind = ToastKind.Info
        private set

    fun showToast(message: String, kind: ToastKind) {
        toastMessage = message
        toastKind = kind
        // Setting false first forces a change even while a toast is showing, so the renderer draws
        // again with the new message and kind.
        toastVisible.value = false
        toastVisible.value = true
    }
}

/** The menu bar at the top of every page. */
fun ElementCreator<*>.pageHeader(): PageArea {
    val area = PageArea()
    // A host without design settings gets an empty DesignConfig, so the brand item shows its
    // default title.
    val design = db().currentConfig.design ?: DesignConfig()
    div(fomantic.ui.inverted.menu).new { PageHeaderContent(area, design)(this) }
    return area
}

/** Page header, then the title row and the content in a container. */
fun ElementCreator<*>.pageBorderAndTitle(
    title: String,
    titleButtons: (ElementCreator<*>.() -> Unit)? = null,
    content: (ElementCreator<DivElement>, PageArea) -> Unit
) {
    val area = pageHeader()
    div(fomantic.ui.main.container).new {
        div(fomantic.ui.grid).new { PageTitleRow(title, titleButtons)(this) }
        div().new { content(this, area) }
    }
}

/** A Fomantic modal; created hidden, shown by [open]. */
class ModalView(val element: Element) {
    val id: String get() = element.id

    fun open() = element.browser.callJsFunction("$('#' + {}).modal('show');", id.json)

    fun close() = element.browser.callJsFunction("$('#' + {}).modal('hide');", id.json)
}

fun ElementCreator<*>.modal(
    header: String,
    showCloseButton: Boolean = true,
    height: String? = null,
    content: ElementCreator<DivElement>.(mv: ModalView) -> Unit
): ModalView {
    val element = div(fomantic.ui.modal)
    val mv = ModalView(element)
    element.new { ModalBody(showCloseButton, header, mv, height, content)(this) }
    return mv
}

fun ElementCreator<*>.modalWithActions(
    header: String,
    showCloseButton: Boolean = true,
    content: ElementCreator<DivElement>.(mv: ModalView) -> Unit,
    footerContent: (ElementCreator<*>.(mv: ModalView) -> Unit)? = null,
    actions: List<ElementCreator<*>.(mv: ModalView) -> Unit> = emptyList()
): ModalView {
    val element = div(fomantic.ui.modal)
    val mv = ModalView(element)
    element.new { ModalWithActionsBody(showCloseButton, header, mv, content, footerContent, actions)(this) }
    return mv
}

/** Collects the checks of a form's inputs; [validate] runs them all and keeps the failures. */
class FormControl {
    val errors = KVar(listOf<String>())
    val invalidInputElementIds = KVar(setOf<String>())
    private val checks = mutableListOf<Pair<String?, () -> String?>>()

    /** [check] returns an error message, or null when the input is fine. */
    fun withValidation(elementId: String?, check: () -> String?) {
        // Checks run in the order they were added; a null elementId adds an error message without
        // marking an input.
        checks += elementId to check
    }

    fun validate(): Boolean {
        // Every check runs, with no stop at the first failure: with a failing name check and a
        // passing mail check, errors hold one message and the ids hold only the name element's id.
        val failed = checks.mapNotNull { (id, check) -> check()?.let { id to it } }
        invalidInputElementIds.value = failed.mapNotNull { it.first }.toSet()
        errors.value = failed.map { it.second }
        return failed.isEmpty()
    }
}

fun ElementCreator<*>.formControl(content: ElementCreator<DivElement>.(FormControl) -> Unit): FormControl {
    val formCtrl = FormControl()
    div(fomantic.ui.form).new { content(formCtrl) }
    return formCtrl
}

/** Runs [action] when every check of the form passes. */
fun ElementCreator<*>.formSubmitButton(formCtrl: FormControl, label: String = "OK", action: () -> Unit): Element =
    button(fomantic.ui.primary.button).text(label).apply {
        // The action runs only when validate returns true; the errors update either way.
        on.click { if (formCtrl.validate()) action() }
    }

fun ElementCreator<*>.displayErrorMessages(formCtrl: FormControl) {
    // Redraws on each change of errors; an empty list draws nothing, which clears earlier
    // messages.
    render(formCtrl.errors) { errors ->
        if (errors.isNotEmpty()) {
            div(fomantic.ui.negative.message).new {
                ul(fomantic.list).new { errors.forEach { li().text(it) } }
            }
        }
    }
}

fun ElementCreator<*>.checkBoxInput(labelText: String, kVarBool: KVar<Boolean>): Element =
    div(fomantic.field).new {
        div(fomantic.ui.checkbox).new {
            val checked = input(type = InputType.checkbox).checked(kVarBool.value)
            checked.addListener { _, isChecked -> kVarBool.value = isChecked }
            // A click on the label flips the box, and the listener above then copies the new state
            // into kVarBool.
            label().text(labelText).on.click { checked.value = !checked.value }
        }
    }

/** A button that shows a loader until the action calls its `whenDone`. */
fun ElementCreator<*>.buttonWithAsyncLoader(label: String, action: (whenDone: () -> Unit) -> Unit): Element {
    val btn = button(fomantic.ui.primary.button).text(label)
    btn.on.click {
        // The button stays loading and disabled until the action calls whenDone, which it may do
        // later from another callback.
        btn.addClasses("loading", "disabled")
        action { btn.removeClasses("loading", "disabled") }
    }
    return btn
}

/** A Fomantic selection dropdown over [options] (value to label), starting at [selected]. */
class Dropdown<T : String?>(private val options: Map<T, String>, val selected: KVar<T>) {
    private val handlers = mutableListOf<(T) -> Unit>()

    fun onSelect(handler: (T) -> Unit): Dropdown<T> = apply { handlers += handler }

    internal fun select(value: String?) {
        // The browser sends a string, which is mapped back to the matching key; a value that no
        // option has is ignored and no handler runs.
        val key = options.keys.firstOrNull { it == value } ?: return
        selected.value = key
        // Handlers run after selected holds the new key, in the order they were added.
        handlers.forEach { it(key) }
    }
}

fun <T : String?> ElementCreator<*>.dropdown(
    options: Map<T, String>,
    selected: KVar<T>,
    container: Element = div(fomantic.ui.selection.dropdown)
): Dropdown<T> {
    val dropdown = Dropdown(options, selected)
    container.new {
        // Fomantic's dropdown keeps its value in this hidden input; a null selection starts empty.
        input(type = InputType.hidden, initialValue = selected.value ?: "")
        element("i", mapOf("class" to "dropdown icon".json))
        div(mapOf("class" to "default text".json)).text(options[selected.value] ?: "")
        div(fomantic.menu).new {
            // data-value carries the option key that onChange reports back; a null key is written
            // as an empty string.
            options.forEach { (value, text) -> div(fomantic.item).set("data-value", (value ?: "").json).text(text) }
        }
    }
    // A random id from 1 to Int.MAX_VALUE - 1 names this dropdown's callback, which the script
    // passes to callbackWs with the chosen value.
    val callbackId = Random.nextInt(1, Int.MAX_VALUE)
    container.browser.callJsFunctionWithCallback(
        "$('#' + {}).dropdown({onChange: function(value) { callbackWs({}, value); }});",
        callbackId, { dropdown.select(it.jsonPrimitive.content) }, container.id.json, JsonPrimitive(callbackId)
    )
    return dropdown
}

/**
 * Adds active to these classes when isActive is true; otherwise returns them unchanged.
 */
fun FomanticUIClasses.active(isActive: Boolean): FomanticUIClasses = if (isActive) active else this

@JvmName("activeIf")
fun active(classes: FomanticUIClasses, isActive: Boolean): FomanticUIClasses = classes.active(isActive)

fun withStyle(classes: FomanticUIClasses, style: String) = classes.set("style", style.json)

fun FomanticUIClasses.withColor(color: String) = set("style", "color: $color;".json)

/** A canvas whose size its script sets. */
fun ElementCreator<*>.canvas(): Element = element("canvas")
