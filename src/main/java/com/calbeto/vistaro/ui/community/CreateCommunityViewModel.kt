/*
 * Holds the create-community form state and sends it to the server as a multipart request. load
 * fetches the categories and the account's business profile. It then sets a default owner type and
 * category unless the user has already chosen them through chooseType or chooseCategory. pickLogo
 * compresses the chosen image off the main thread into a file, which submit uploads and then
 * deletes. submit validates the form locally before sending it. For a business owner with no
 * profile, it also sends the typed business details, then refreshes the profile and reports the
 * server's message through onDone.
 */
package com.calbeto.vistaro.ui.community

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Business
import com.calbeto.vistaro.data.model.Category
import com.calbeto.vistaro.util.ImageCompressor
import com.calbeto.vistaro.util.userMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class CreateCommunityViewModel : ViewModel() {
    var ownerType by mutableStateOf("individual"); private set
    var business by mutableStateOf<Business?>(null); private set
    var checkingBusiness by mutableStateOf(true); private set
    var name by mutableStateOf("")
    var description by mutableStateOf("")
    var category by mutableStateOf("other")
    var joinMode by mutableStateOf("open")
    var visibility by mutableStateOf("public")
    var logo by mutableStateOf<File?>(null); private set
    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var saving by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    /**
     * True only for a profile whose status is "registered" or "verified" and whose
     * canCreateCommunity is true; a null profile or a null flag gives false.
     */
    val businessReady get() = business != null && (business?.status == "registered" || business?.status == "verified") && business?.canCreateCommunity == true
    /**
     * checkingBusiness starts true, so this stays false until load has finished; submit uses it to
     * decide whether the business fields are sent.
     */
    val needsBusinessDetails get() = ownerType == "business" && !checkingBusiness && business == null
    // business details collected here when the account has no business profile yet
    var bizName by mutableStateOf(""); var bizContact by mutableStateOf("")
    var bizPhone by mutableStateOf(""); var bizAddress by mutableStateOf(""); var bizCity by mutableStateOf("")
    var bizGstin by mutableStateOf(""); var bizWebsite by mutableStateOf("")

    /** True once the user has picked an owner type, so the business-profile load doesn't override it. */
    private var typeChosen = false
    /** True once the owner picks a category, so the asynchronous business-profile load can't overwrite it. */
    private var categoryChosen = false

    /**
     * Returns the message of the first failing check, or null when all pass. The phone check
     * counts only digits, so "+91 98-765" has 7 digits and fails. GSTIN and website are not
     * checked.
     */
    private fun businessProblem(): String? {
        if (bizName.trim().length < 3) return "Please enter the shop or business name."
        if (bizContact.trim().length < 2) return "Please enter the name of the person we can contact."
        if (bizPhone.filter { it.isDigit() }.length < 8) return "Please enter a phone number we can call."
        if (bizAddress.trim().length < 8) return "Please enter the full shop address."
        if (bizCity.trim().length < 2) return "Please enter the city."
        return null
    }

    /**
     * Clears any earlier error, which may have come from the business checks of the previous type.
     */
    fun chooseType(type: String) { typeChosen = true; ownerType = type; error = null }

    fun chooseCategory(key: String) { categoryChosen = true; category = key }

    fun load() {
        viewModelScope.launch {
            checkingBusiness = true
            try {
                // Categories are fetched only while the list is empty, so a repeated load reuses
                // them.
                if (categories.isEmpty()) categories = Graph.api.config().categories.orEmpty()
                val result = Graph.api.business().business
                business = result
                // An explicit user choice always wins; otherwise an existing business profile flips the default.
                if (!typeChosen) ownerType = if (result != null) "business" else "individual"
                // Prefill the community category from the business unless the user already picked one.
                if (!categoryChosen && ownerType == "business" && result != null) {
                    category = result.category ?: "other"
                }
            } catch (error: Exception) {
                // Qualified because the catch parameter shadows the error property.
                this@CreateCommunityViewModel.error = error.userMessage()
            } finally {
                // Runs on failure too, so the form leaves its checking state even when the profile
                // request throws.
                checkingBusiness = false
            }
        }
    }

    fun pickLogo(context: Context, uri: Uri) {
        viewModelScope.launch {
            // On success the new file replaces any earlier logo; on failure the earlier logo is
            // kept.
            try { logo = withContext(Dispatchers.IO) { ImageCompressor.compress(context, uri) } }
            catch (_: Exception) { error = "Could not read this photo. Please choose another one." }
        }
    }

    fun submit(onDone: (String) -> Unit) {
        // Ignores further submits while a request is in flight.
        if (saving) return
        if (name.trim().length < 3) { error = "Please enter a community name of at least 3 characters."; return }
        // A business owner with no profile must fill in valid business details, while one with a
        // profile must pass businessReady; an individual owner skips both checks.
        if (ownerType == "business" && business == null) { val problem = businessProblem(); if (problem != null) { error = problem; return } }
        else if (ownerType == "business" && !businessReady) { error = "Your business details are not ready or the limit is reached. Please check the business screen."; return }
        error = null
        viewModelScope.launch {
            saving = true
            try {
                val file = logo
                // With no logo, null is passed in place of the part.
                val logoPart = file?.let { MultipartBody.Part.createFormData("logo", "logo.jpg", it.asRequestBody("image/jpeg".toMediaType())) }
                fun text(value: String): RequestBody = value.toRequestBody("text/plain".toMediaType())
                // The business fields are null unless needsBusinessDetails holds, and GSTIN and
                // website are also null when blank, so optional fields are sent only when they
                // have content.
                val envelope = Graph.api.createCommunity(
                    text(name.trim()), text(ownerType), text(description.trim()), text(category),
                    text(joinMode), text(visibility), logoPart,
                    if (needsBusinessDetails) text(bizName.trim()) else null,
                    if (needsBusinessDetails) text(bizContact.trim()) else null,
                    if (needsBusinessDetails) text(bizPhone.trim()) else null,
                    if (needsBusinessDetails) text(bizAddress.trim()) else null,
                    if (needsBusinessDetails) text(bizCity.trim()) else null,
                    if (needsBusinessDetails && bizGstin.isNotBlank()) text(bizGstin.trim()) else null,
                    if (needsBusinessDetails && bizWebsite.isNotBlank()) text(bizWebsite.trim()) else null
                )
                // The compressed file is deleted only after a successful upload; on failure it
                // remains, so a retry can send it again.
                file?.delete()
                // Reloads the profile, which the request may have created; a failure here is
                // swallowed so that success is still reported.
                if (business == null) business = runCatching { Graph.api.business().business }.getOrNull()
                // Falls back to a fixed approval message when the server returns no message.
                onDone(envelope.message ?: "Your community was sent to our team for approval. Find it under Communities > Managed.")
            } catch (error: Exception) {
                this@CreateCommunityViewModel.error = error.userMessage()
            } finally { saving = false }
        }
    }
}
