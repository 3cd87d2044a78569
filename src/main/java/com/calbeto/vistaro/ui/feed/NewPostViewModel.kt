/*
 * Holds the new-post form state and sends it to the server as a multipart upload. loadInfo fetches
 * limits, slots and the target community, then pre-picks that community's store; chooseCommunity
 * repeats the store step after a switch. pickPhoto compresses the chosen image off the main thread
 * and records its clamped aspect ratio, and searchStores fills the store list. submit validates
 * with checkForm, uploads, deletes the temporary photo, bumps Graph.feedVersion and hands the
 * server message to onDone.
 */
package com.calbeto.vistaro.ui.feed

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Community
import com.calbeto.vistaro.data.model.Limits
import com.calbeto.vistaro.data.model.Slots
import com.calbeto.vistaro.data.model.Store
import com.calbeto.vistaro.util.Dates
import com.calbeto.vistaro.util.ImageCompressor
import com.calbeto.vistaro.util.userMessage

import java.io.File

import kotlin.ranges.coerceIn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class NewPostViewModel : ViewModel() {

    /** Community and frame the post goes to. */
    val target = PostTarget()

    /**
     * Set before the coroutine starts, so later loadInfo calls do nothing even if the first load
     * failed.
     */
    private var infoLoaded = false

    var slots by mutableStateOf<Slots?>(null)
        private set
    var limits by mutableStateOf<Limits?>(null)
        private set

    var photo by mutableStateOf<File?>(null)
        private set
    var preparing by mutableStateOf(false)
        private set
    var photoRatio by mutableStateOf(1f)
        private set

    var store by mutableStateOf<Store?>(null)
    var storeOther by mutableStateOf("")
    var useOtherStore by mutableStateOf(false)
    var invoice by mutableStateOf("")
    var dateMillis by mutableStateOf<Long?>(null)
    var caption by mutableStateOf("")

    var posting by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var storeResults by mutableStateOf<List<Store>>(emptyList())
        private set
    var storesLoading by mutableStateOf(false)
        private set

    fun loadInfo(communityId: Long) {
        if (infoLoaded) return
        infoLoaded = true
        viewModelScope.launch {
            try {
                // Steps run in order; if any throws, the rest are skipped and only error is set.
                limits = Graph.api.config().limits
                slots = Graph.api.postSlots()
                target.load(communityId)
                useCommunityStore()
            } catch (e: Exception) {
                error = e.userMessage()
            }
        }
    }

    /** User picked another community. */
    fun chooseCommunity(c: Community?) {
        viewModelScope.launch {
            try {
                target.choose(c)
                useCommunityStore()
            } catch (e: Exception) {
                error = e.userMessage()
            }
        }
    }

    /** Pre-pick the target community's default store. */
    private fun useCommunityStore() {
        target.detail?.store?.let { ref ->
            if (store == null && !useOtherStore) {
                // Only id and name come from the community's reference.
                store = Store(id = ref.id, name = ref.name, city = null, invoiceHint = null)
            }
        }
    }

    fun pickPhoto(context: Context, uri: Uri) {
        viewModelScope.launch {
            preparing = true
            error = null
            try {
                val file = withContext(Dispatchers.IO) { ImageCompressor.compress(context, uri) }
                photoRatio = withContext(Dispatchers.IO) { readRatio(file) }
                photo = file
            } catch (_: Exception) {
                // A fixed message replaces the exception text; photo keeps its previous file.
                error = "Could not read this photo. Please choose another one."
            } finally {
                preparing = false
            }
        }
    }

    /** Aspect ratio from the file header, clamped to 0.80-1.50. */
    private fun readRatio(file: File): Float {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        // With inJustDecodeBounds only the header is read; a non-positive size, as for an
        // undecodable file, falls back to square.
        if (options.outWidth <= 0 || options.outHeight <= 0) return 1f
        // For example, 4000x3000 gives 1.33, while 3000x4000 gives 0.75 and is raised to 0.80.
        return (options.outWidth.toFloat() / options.outHeight).coerceIn(0.80f, 1.50f)
    }

    fun searchStores(query: String) {
        viewModelScope.launch {
            storesLoading = true
            try {
                // The query is trimmed; storesLoading is cleared in finally whether or not the
                // call fails.
                storeResults = Graph.api.stores(query.trim()).items
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                storesLoading = false
            }
        }
    }

    /** First failed rule. null means valid. */
    private fun checkForm(): String? = when {
        // Rules are checked top to bottom, so with no photo and an empty invoice only the photo
        // message is shown.
        photo == null -> "Please choose a photo of your purchase."
        !useOtherStore && store == null -> "Please choose the store where you bought this."
        useOtherStore && storeOther.trim().length < 3 -> "Please type the store name."
        // Length is counted after trimming, so " ab " fails.
        invoice.trim().length < 3 -> "Invoice number is required (at least 3 characters)."
        dateMillis == null -> "Please choose the purchase date."
        else -> null
    }

    private fun text(v: String): RequestBody = v.toRequestBody("text/plain".toMediaType())

    fun submit(onDone: (String) -> Unit) {
        // Ignores taps while an upload is running.
        if (posting) return
        error = checkForm()
        if (error != null) return
        // These guards cannot fire after checkForm passed; they give the coroutine non-null copies
        // taken now.
        val photo = photo ?: return
        val dateMillis = dateMillis ?: return

        viewModelScope.launch {
            posting = true
            try {
                val part = MultipartBody.Part.createFormData(
                    "photo", "photo.jpg",
                    photo.asRequestBody("image/jpeg".toMediaType())
                )

                // store!! relies on checkForm requiring a store when useOtherStore is false. The
                // invoice is sent uppercased, and community and frame parts are omitted when null.
                val res = Graph.api.createPost(
                    photo = part,
                    storeId = if (useOtherStore) null else text(store!!.id.toString()),
                    storeOther = if (useOtherStore) text(storeOther.trim()) else null,
                    invoiceNo = text(invoice.trim().uppercase()),
                    purchaseDate = text(Dates.toApi(dateMillis)),
                    caption = text(caption.trim()),
                    communityId = target.community?.id?.let { text(it.toString()) },
                    frameId = target.frame?.id?.let { text(it.toString()) }
                )
                // The temporary file is removed only after success, so a failed upload can be
                // retried with the same file.
                photo.delete()
                // Signal feeds to reload.
                Graph.feedVersion.value += 1
                // Falls back to "Posted!" when the server sends no message.
                onDone(res.message ?: "Posted!")
            } catch (e: Exception) {
                error = e.userMessage()
            } finally {
                posting = false
            }
        }
    }
}
