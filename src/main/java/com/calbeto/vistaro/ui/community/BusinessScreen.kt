/*
 * Shows the user's business record and a form to register or change it, with all state held in
 * BusinessViewModel. While the model is loading, only the header and a loading box appear. Once
 * loaded, the screen shows either a hint (no business yet) or a summary card with actions. When
 * the model's editing flag is set, the edit form shows below, and each keystroke is written back
 * into the model's fields. Save and Cancel call model.save() and model.cancelEdit(). Field wraps
 * every text input, and BusinessSummary draws the read-only card.
 */
package com.calbeto.vistaro.ui.community

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.calbeto.vistaro.data.model.Business
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.LoadingBox
import com.calbeto.vistaro.ui.common.MessageBox
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.StatLine
import com.calbeto.vistaro.ui.common.StatusPill
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.vistaroGold
import com.calbeto.vistaro.ui.theme.vistaroRed
import com.calbeto.vistaro.ui.theme.vistaroTeal

@Composable
fun BusinessScreen(
    onBack: () -> Unit,
    onCreateCommunity: () -> Unit,
    model: BusinessViewModel = viewModel()
) {
    // Loads each time the screen enters composition, unless the form is open: a composition
    // recreated on rotation keeps the typed fields and the open form.
    LaunchedEffect(Unit) { if (!model.editing) model.load() }

    Column(modifier = Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("My business", onBack)
        // The whole body is replaced while loading, so neither the summary nor the form is
        // composed until the model clears the flag.
        if (model.loading) {
            LoadingBox()
        } else {
            // weight(1f) gives the scrolling column the height left under the header, so it
            // scrolls inside that space. The outer imePadding shrinks this space when the keyboard
            // opens.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val business = model.business
                // With no business on record, only the hint and an optional error show here; the
                // form section further down still appears whenever editing is true.
                if (business == null) {
                    HintText(
                        "Business details are needed only for a Business community (a shop or a company). You can fill them in here, or directly on the New community screen: they are sent together with the community and our team approves both in one step. You can also open a community as an Individual without any business details."
                    )
                    // A failed load shows why, with a retry; the form opens once the load succeeds.
                    if (!model.editing) model.error?.let { MessageBox(it, "Try again", model::load) }
                } else if (!model.editing) {
                    BusinessSummary(business)
                    model.info?.let { Text(it, color = vistaroTeal) }
                    // The create button depends only on canCreateCommunity. The limit hint appears
                    // only for a registered or verified business, so any other status shows
                    // neither.
                    if (business.canCreateCommunity) {
                        Button(onClick = onCreateCommunity, modifier = Modifier.fillMaxWidth()) {
                            Text("Open a new community")
                        }
                    } else if (business.status == "registered" || business.status == "verified") {
                        HintText(
                            "You have reached the limit of ${business.maxCommunities} communities for one business."
                        )
                    }
                    // Only the flag is flipped here; the form then renders whatever values the
                    // model's fields currently hold.
                    OutlinedButton(onClick = { model.editing = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Change business details")
                    }
                }

                if (model.editing) {
                    SectionTitle(if (business == null) "Register your business" else "Change business details")
                    // Each field caps its length on every change. For example, pasting 120
                    // characters into the name keeps the first 100. The phone cap of 15 counts
                    // every character, including spaces or a plus sign.
                    Field("Shop or business name", model.name) { model.name = it.take(100) }
                    Field("Contact person", model.contactName) { model.contactName = it.take(80) }
                    Field("Phone number", model.phone, keyboardType = KeyboardType.Phone) { model.phone = it.take(15) }
                    Field("Full shop address", model.address, minLines = 2) { model.address = it.take(250) }
                    Field("City", model.city) { model.city = it.take(80) }
                    HintText("What do you sell?")
                    // The selected chip is found by matching keys, so a category value that
                    // matches no key leaves every chip unselected.
                    ChipRow(
                        items = model.categories,
                        selected = model.categories.firstOrNull { it.key == model.category },
                        label = { it.label },
                        onSelect = { model.category = it.key }
                    )
                    Field("GST number (optional)", model.gstin) { model.gstin = it.take(15) }
                    Field("Website (optional)", model.website, keyboardType = KeyboardType.Uri) { model.website = it.take(120) }
                    // Inside the form the error shows inline. Outside the form, it only shows in
                    // the no-business branch with a retry.
                    model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    // The button is disabled while a save is running, so a second tap cannot start
                    // another save.
                    Button(onClick = { model.save() }, modifier = Modifier.fillMaxWidth().height(52.dp), enabled = !model.saving) {
                        Text(if (model.saving) "Saving..." else "Save business details")
                    }
                    // Cancel is offered only when a business already exists; a first registration
                    // has no way back to a summary.
                    if (business != null) {
                        OutlinedButton(onClick = { model.cancelEdit() }, modifier = Modifier.fillMaxWidth()) {
                            Text("Cancel")
                        }
                    }
                }
                // The spacer adds the navigation bar inset plus 16dp, so the last button can
                // scroll clear of the system bar.
                Spacer(Modifier.navigationBarsPadding().height(16.dp))
            }
        }
    }
}

/**
 * Text field used for each form input. It is single-line only when minLines is 1; the address
 * passes 2, so it wraps and grows.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    onValueChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = minLines == 1,
        minLines = minLines
    )
}

/**
 * Read-only card with the business name, its status, any team note, and each filled-in detail.
 */
@Composable
private fun BusinessSummary(business: Business) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(business.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Any status other than "verified" or "registered", including an unknown one, shows as
            // Needs changes.
            when (business.status) {
                "verified" -> StatusPill("Verified", vistaroTeal)
                "registered" -> StatusPill("Registered", vistaroGold)
                else -> StatusPill("Needs changes", vistaroRed)
            }
            // The team's reason is shown only when the status is not approved, so a leftover
            // reason on a registered or verified business stays hidden.
            if (!business.rejectReason.isNullOrBlank() && business.status != "registered" && business.status != "verified") {
                Text("Our team says: ${business.rejectReason}", color = MaterialTheme.colorScheme.error)
            }
            // Null or blank values are skipped, so the number of rows depends on which optional
            // details are filled in.
            listOf(
                "Category" to business.categoryLabel,
                "Contact" to business.contactName,
                "Phone" to business.phone,
                "Address" to business.address,
                "City" to business.city,
                "GST" to business.gstin,
                "Website" to business.website
            ).forEach { (label, value) -> if (!value.isNullOrBlank()) StatLine(label, value) }
            // This always shows, even at zero, for example "2 of 3".
            StatLine("Communities", "${business.communities} of ${business.maxCommunities}")
        }
    }
}
