package com.calbeto.vistaro.ui.offers

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calbeto.vistaro.data.Graph
import com.calbeto.vistaro.data.model.Offer
import com.calbeto.vistaro.data.model.OfferUpdateRequest
import com.calbeto.vistaro.util.Dates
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

/** Drives the New / Edit Offer screen. The same screen serves both flows: `loadExisting` turns it into
 *  an edit. The fields filled when an offer was created are pre-filled on edit, except the
 *  "how long does it run" field, which is left EMPTY. */
class NewOfferViewModel : ViewModel() {

    // Form
    var title by mutableStateOf("")
    var description by mutableStateOf("")
    var price by mutableStateOf("")
    var oldPrice by mutableStateOf("")
    var priceNote by mutableStateOf("")
    var claim by mutableStateOf("")
    var linkUrl by mutableStateOf("")
    var days by mutableStateOf("7")
    var startLater by mutableStateOf(false)
    /**
     * Today's UTC midnight plus 86,400,000 ms (24 h), so midnight UTC tomorrow.
     */
    var startMillis by mutableStateOf(Dates.todayUtcMidnight() + 86_400_000L)   // tomorrow
    var notify by mutableStateOf(true)
    var image by mutableStateOf<File?>(null)      // a newly picked image
        private set
    var currentImageUrl by mutableStateOf<String?>(null)   // the offer's existing image (edit)
        private set
    var removeImage by mutableStateOf(false)

    // Edit mode — set by loadExisting. Null = creating.
    var existing by mutableStateOf<Offer?>(null)
        private set
    val editing get() = existing != null

    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var loadedFor = 0L

    /** Load an offer to edit and pre-fill the form. Idempotent for the same id. */
    fun loadExisting(offerId: Long) {
        // Non-positive ids and a repeat of the last id are ignored. loadedFor is set before the
        // fetch starts, so a second call during the fetch is skipped, and after a failed fetch the
        // same id is not fetched again; submit still saves to that offer.
        if (offerId <= 0 || loadedFor == offerId) return
        loadedFor = offerId
        viewModelScope.launch {
            loading = true
            try {
                val offer = Graph.api.offer(offerId).offer
                existing = offer
                title = offer.title
                description = offer.description.orEmpty()
                price = offer.price.plainNumber()
                oldPrice = offer.oldPrice.plainNumber()
                priceNote = offer.priceNote.orEmpty()
                claim = offer.claim.orEmpty()
                linkUrl = offer.linkUrl.orEmpty()
                days = ""                          // see class docs — do not pre-fill the duration
                currentImageUrl = offer.imageUrl
            } catch (e: Exception) {
                // On failure, the message stays in error and the form fields keep their previous
                // values.
                error = userMessage(e)
            } finally {
                loading = false
            }
        }
    }

    fun pickImage(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                image = withContext(Dispatchers.IO) {
                    ImageCompressor.compress(context, uri, maxEdge = 1280, targetKb = 300)
                }
                // Picking a new photo cancels an earlier request to remove the existing one.
                removeImage = false
            } catch (e: Exception) {
                error = "Could not read this photo. Please choose another one."
            }
        }
    }

    fun dropImage() {
        // The compressed file is deleted. Removal is flagged only when the offer already has an
        // image on the server.
        image?.delete(); image = null
        if (currentImageUrl != null) removeImage = true
    }

    private fun text(s: String) = s.toRequestBody("text/plain".toMediaType())
    private fun imagePart(f: File) = MultipartBody.Part.createFormData(
        "image", "offer.jpg", f.asRequestBody("image/jpeg".toMediaType()),
    )

    /** Null when the form can be submitted, otherwise the plain-language reason it cannot. */
    private fun problem(): String? {
        if (title.trim().length < 3)
            return "Please give the offer a title, for example \"Vivo T5 Pro at just 32,999\"."
        if (price.isNotBlank() && price.toPriceOrNull() == null) return "Please enter the offer price as a number, for example 32999."
        if (oldPrice.isNotBlank() && oldPrice.toPriceOrNull() == null) return "Please enter the old price as a number, for example 41999."
        // An old price on its own is rejected; a blank offer price skips the comparison below.
        if (oldPrice.isNotBlank() && price.isBlank()) return "Please enter the offer price as well as the old price."
        val p = price.toPriceOrNull(); val o = oldPrice.toPriceOrNull()
        // Equal prices are rejected too, because the old price must be strictly higher.
        if (p != null && o != null && o <= p) return "The old price must be higher than the offer price."
        if (!editing) {
            // A duration is required when CREATING. When EDITING it is optional.
            if ((days.toIntOrNull() ?: 0) < 1)
                return "Please say for how many days the offer runs."
        }
        // The check uses the trimmed link, which is also what gets sent.
        if (linkUrl.isNotBlank() && !linkUrl.trim().startsWith("https://") && !linkUrl.trim().startsWith("http://"))
            return "The link must start with https://"
        return null
    }

    /**
     * Commas are stripped before parsing, so "32,999" gives 32999.0; blank or non-numeric text
     * gives null.
     */
    private fun String.toPriceOrNull(): Double? = replace(",", "").trim().toDoubleOrNull()

    /** Create or save. [onDone] receives the offer id. */
    fun submit(communityId: Long, onDone: (Long) -> Unit) {
        // A second submit while one is in flight is ignored.
        if (saving) return
        // The return exits submit, so nothing is sent while the form has a problem.
        problem()?.let { error = it; return }
        error = null
        viewModelScope.launch {
            saving = true
            try {
                // An offer whose fetch failed is still the one being edited, never a new one.
                val offer = (existing ?: Offer(loadedFor).takeIf { loadedFor > 0 })?.let { cur ->
                    // Edit: save the detail fields, then handle the image (replace / remove / keep).
                    var o = Graph.api.updateOffer(
                        cur.id, OfferUpdateRequest(
                            title = title.trim(),
                            description = description.trim(),
                            price = price.trim(),
                            oldPrice = oldPrice.trim(),
                            priceNote = priceNote.trim(),
                            claim = claim.trim(),
                            linkUrl = linkUrl.trim(),
                            // Blank or non-positive duration on edit sends null.
                            days = days.toIntOrNull()?.takeIf { it > 0 },
                        )
                    ).offer
                    // A newly picked image takes priority over removeImage. Its file is deleted
                    // only after the upload succeeds, so a failed save can send it again.
                    val img = image
                    if (img != null) {
                        o = Graph.api.offerImage(cur.id, imagePart(img)).offer; img.delete()
                    } else if (removeImage) {
                        o = Graph.api.removeOfferImage(cur.id).offer
                    }
                    o
                } ?: run {
                    // Create: everything in one multipart post.
                    val img = image
                    val created = Graph.api.createOffer(
                        communityId = communityId,
                        title = text(title.trim()),
                        description = text(description.trim()),
                        price = text(price.trim()),
                        oldPrice = text(oldPrice.trim()),
                        priceNote = text(priceNote.trim()),
                        claim = text(claim.trim()),
                        linkUrl = text(linkUrl.trim()),
                        days = text((days.toIntOrNull() ?: 7).toString()),
                        startDate = if (startLater) text(Dates.toApi(startMillis)) else null,
                        notify = text(if (notify) "1" else "0"),
                        image = img?.let(::imagePart),
                    ).offer
                    img?.delete()
                    created
                }
                // This is reached only after every request above has succeeded.
                Graph.feedVersion.value++
                onDone(offer.id)
            } catch (e: Exception) {
                error = userMessage(e)
            } finally {
                saving = false
            }
        }
    }
}

/** Renders a Double without a trailing ".0" for whole numbers: 10.0 → "10", 9.5 → "9.5". */
private fun Double?.plainNumber(): String {
    // A null value renders as an empty string.
    if (this == null) return ""
    // NaN and infinities fail the whole-number test and keep their toString form.
    return if (this % 1.0 == 0.0) toLong().toString() else toString()
}
