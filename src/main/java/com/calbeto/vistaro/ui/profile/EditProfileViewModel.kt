/*
 * Holds a profile edit form as Compose state, seeded from the logged-in session user, and sends
 * changes to the server through Graph.api. Each user object the server returns is passed to
 * Graph.updateMe so the session shows the new data. The saving flag blocks repeat saves and marks
 * a save or photo upload as busy. Failures become a readable message that the UI clears with
 * clearMessage. fill should run before editing, or save sends empty fields.
 */
package com.calbeto.vistaro.ui.profile

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.SessionState
import com.calbeto.vistaro.data.model.ChangePasswordRequest
import com.calbeto.vistaro.data.model.Me
import com.calbeto.vistaro.data.model.ProfileUpdate
import com.calbeto.vistaro.data.model.Visibility
import com.calbeto.vistaro.util.ImageCompressor
import com.calbeto.vistaro.util.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Edits the current user's profile fields, visibility settings, photo and password. */
class EditProfileViewModel : ViewModel() {

    /**
     * Last known user: set by apply and replaced after a photo upload or removal, but not by save,
     * which only updates Graph.
     */
    var me by mutableStateOf<Me?>(null)
        private set
    /**
     * Editable strings; apply turns missing values into "", so an empty field and a missing one
     * look the same here.
     */
    var displayName by mutableStateOf("")
    var username by mutableStateOf("")
    var bio by mutableStateOf("")
    var email by mutableStateOf("")
    var city by mutableStateOf("")
    var gender by mutableStateOf("")
    var birthday by mutableStateOf("")
    var interests by mutableStateOf("")
    var links by mutableStateOf("")
    /**
     * Visibility toggles; a null visibility object or a null flag reads as false.
     */
    var showCity by mutableStateOf(false)
    var showGender by mutableStateOf(false)
    var showBirthday by mutableStateOf(false)
    var showInterests by mutableStateOf(false)
    var showLinks by mutableStateOf(false)
    /**
     * True while save or changePhoto is running.
     */
    var saving by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    private var filled = false

    fun clearMessage() { message = null }

    /** Fills the form once from the session's current user. */
    fun fill() {
        // Set only once a logged-in user is found, so an early call can retry later, while later
        // calls never overwrite edits in progress.
        if (filled) return
        val logged = Graph.session.value as? SessionState.LoggedIn ?: return
        filled = true
        apply(logged.me)
    }

    private fun apply(user: Me) {
        me = user
        displayName = user.displayName
        username = user.username
        bio = user.bio ?: ""
        email = user.email ?: ""
        city = user.city ?: ""
        gender = user.gender ?: ""
        birthday = user.birthday ?: ""
        interests = user.interests ?: ""
        links = user.links ?: ""
        // Comparing with true maps null to false, so a user with no visibility object gets every
        // toggle off.
        showCity = user.visibility?.city == true
        showGender = user.visibility?.gender == true
        showBirthday = user.visibility?.birthday == true
        showInterests = user.visibility?.interests == true
        showLinks = user.visibility?.links == true
    }

    fun save(onSaved: () -> Unit) {
        // viewModelScope starts on Main.immediate, so on the main thread saving is already true
        // when launch returns and a second tap stops here.
        if (saving) return
        viewModelScope.launch {
            saving = true
            try {
                // The username is trimmed and lowercased, so " Ana_B " becomes "ana_b"; gender is
                // sent as is; email is not part of the update.
                val update = ProfileUpdate(
                    displayName = displayName.trim(),
                    username = username.trim().lowercase(),
                    bio = bio.trim(),
                    city = city.trim(),
                    gender = gender,
                    birthday = birthday.trim(),
                    interests = interests.trim(),
                    links = links.trim(),
                    visibility = Visibility(showCity, showGender, showBirthday, showInterests, showLinks),
                )
                // onSaved runs only after the server accepts the update and Graph holds the
                // returned user.
                Graph.updateMe(Graph.api.updateMe(update))
                onSaved()
            } catch (e: Exception) {
                // On failure the form keeps the user's edits and onSaved is not called.
                message = userMessage(e)
            } finally {
                saving = false
            }
        }
    }

    /** Compress + upload a newly picked photo. */
    fun changePhoto(context: Context, uri: Uri) {
        viewModelScope.launch {
            saving = true
            try {
                // Compression runs on the IO dispatcher, off the main thread.
                val file = withContext(Dispatchers.IO) { ImageCompressor.compress(context, uri, 512, 80) }
                val part = MultipartBody.Part.createFormData(
                    "photo", "avatar.jpg",
                    file.asRequestBody("image/jpeg".toMediaType()),
                )
                // Deleted only after the upload returns or fails, since the request body reads from
                // this file.
                val updated = try { Graph.api.uploadAvatar(part) } finally { file.delete() }
                // Both the local snapshot and the session get the server's user, so the new photo
                // shows at once.
                me = updated
                Graph.updateMe(updated)
            } catch (e: Exception) {
                message = userMessage(e)
            } finally {
                saving = false
            }
        }
    }

    fun removePhoto() {
        // saving is not set here, so the UI does not show removal as busy.
        viewModelScope.launch {
            try {
                val updated = Graph.api.removeAvatar()
                me = updated
                Graph.updateMe(updated)
            } catch (e: Exception) {
                message = userMessage(e)
            }
        }
    }

    /** Change password. Returns an error message via [onDone], or null on success. */
    fun changePassword(current: String, new: String, onDone: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                // Success means no exception; the response is not read.
                Graph.api.changePassword(ChangePasswordRequest(current, new))
                onDone(null)
            } catch (e: Exception) {
                // Errors go to the callback rather than message, so they do not appear in the
                // shared banner.
                onDone(userMessage(e))
            }
        }
    }
}
