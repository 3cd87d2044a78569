/*
 * A view model that fetches the business profile and category list, copies them into editable form
 * fields, checks the fields and posts them back. Both load and save pass the server's envelope
 * through apply, which decides whether the form opens blank or filled. The state with private
 * setters drives the screen's spinner, buttons and messages, while the form fields are written by
 * the screen directly.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Business
import com.calbeto.vistaro.data.model.BusinessEnvelope
import com.calbeto.vistaro.data.model.BusinessRequest
import com.calbeto.vistaro.data.model.Category
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.launch

/** Loads the user's business profile and saves changes to it. */
class BusinessViewModel : ViewModel() {
    var business by mutableStateOf<Business?>(null); private set
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    /**
     * Starts true so the first frame shows loading before load has finished.
     */
    var loading by mutableStateOf(true); private set
    var saving by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var info by mutableStateOf<String?>(null); private set

    /** Whether the business form is open for editing. */
    var editing by mutableStateOf(false)

    // fields used while editing
    var name by mutableStateOf("")
    var contactName by mutableStateOf("")
    var phone by mutableStateOf("")
    var address by mutableStateOf("")
    var city by mutableStateOf("")
    /**
     * Matches the fallback apply uses when a saved business has no category.
     */
    var category by mutableStateOf("other")
    var gstin by mutableStateOf("")
    var website by mutableStateOf("")

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            // Any failure becomes a readable message, and the previous business and field values
            // stay as they were.
            try { apply(Graph.api.business()) } catch (e: Exception) { error = e.userMessage() }
            finally { loading = false }
        }
    }

    private fun apply(env: BusinessEnvelope) {
        business = env.business
        // A null category list keeps the current one, which lets cancelEdit reuse apply without
        // clearing the categories.
        env.categories?.let { categories = it }
        val b = env.business
        // With no saved business the fields are left untouched, so whatever was typed stays in the
        // form.
        if (b == null) {
            editing = true          // not registered yet: open at the form
        } else {
            editing = false
            name = b.name
            contactName = b.contactName ?: ""
            phone = b.phone ?: ""
            address = b.address ?: ""
            city = b.city ?: ""
            category = b.category ?: "other"
            gstin = b.gstin ?: ""
            website = b.website ?: ""
        }
    }

    /** Closes the form and puts the saved details back in its fields. */
    fun cancelEdit() { business?.let { apply(BusinessEnvelope(it, null)) } }

    private fun validate(): String? = when {
        name.trim().length < 3 -> "Please enter the shop or business name."
        contactName.trim().length < 3 -> "Please enter the name of the person we can contact."
        // Only digits are counted, so "98 76-54" has 6 digits and fails, while spaces and dashes
        // are allowed.
        phone.filter { it.isDigit() }.length < 8 -> "Please enter a phone number we can call."
        address.trim().length < 8 -> "Please enter the full shop address."
        city.trim().length < 2 -> "Please enter the city."
        else -> null
    }

    fun save() {
        // Ignores calls while a save is running.
        if (saving) return
        // The check result is written straight into error, so passing input also clears an earlier
        // message.
        error = validate()
        if (error != null) return
        viewModelScope.launch {
            saving = true; info = null
            try {
                val res = Graph.api.saveBusiness(
                    BusinessRequest(
                        name = name.trim(),
                        contactName = contactName.trim(),
                        phone = phone.trim(),
                        address = address.trim(),
                        city = city.trim(),
                        category = category,
                        gstin = gstin.trim(),
                        website = website.trim()
                    )
                )
                // The server's reply replaces the local business and refills the fields with the
                // values it stored.
                apply(res)
                // Closes the form even when the reply carries no business, which apply alone would
                // leave open.
                editing = false
                info = "Your business details are saved."
            } catch (e: Exception) {
                error = e.userMessage()
            } finally { saving = false }
        }
    }
}
