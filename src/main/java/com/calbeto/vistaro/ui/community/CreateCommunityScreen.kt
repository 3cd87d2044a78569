/*
 * The screen collects a new community's owner type, optional logo, name, description, category,
 * join mode and visibility, and asks for shop details when the view model says they are needed.
 * All state lives in CreateCommunityViewModel. The composables read its properties and write back
 * through direct assignment or its methods, and sending is handed to submit. load runs once when
 * the screen enters composition. BusinessNotice and BusinessFields appear according to ownerType
 * and needsBusinessDetails. The callback given to submit shows a toast and leaves the screen
 * through onDone.
 */
package com.calbeto.vistaro.ui.community

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.calbeto.vistaro.ui.common.ChipRow
import com.calbeto.vistaro.ui.common.HintText
import com.calbeto.vistaro.ui.common.SectionTitle
import com.calbeto.vistaro.ui.common.VistaroHeader
import com.calbeto.vistaro.ui.theme.VistaroCrimson
import com.calbeto.vistaro.ui.theme.VistaroInk
import com.calbeto.vistaro.ui.theme.VistaroMuted
import com.calbeto.vistaro.ui.theme.VistaroTint

/**
 * Create a community, owned either by a business or by an individual, and send
 * it for approval.
 */
@Composable
fun CreateCommunityScreen(
    onBack: () -> Unit,
    onOpenBusiness: () -> Unit,
    onDone: () -> Unit,
    model: CreateCommunityViewModel = viewModel(),
) {
    // The context is captured here because both the picker result and the toast need it outside
    // composition.
    val ctx = LocalContext.current
    // Keyed on Unit, so recompositions do not call load again; it runs again only if the screen
    // leaves composition and comes back.
    LaunchedEffect(Unit) { model.load() }

    // Photo picker: no read permission needed.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) model.pickLogo(ctx, uri)
    }

    // imePadding keeps the fields above the keyboard, while the header stays fixed above the
    // scrolling part.
    Column(Modifier.fillMaxSize().imePadding()) {
        VistaroHeader("New community", onBack)
        // weight(1f) is applied before verticalScroll so the scrolling column gets the height left
        // under the header; without a bounded height it could not scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            HintText(
                "People can join this community, chat, post their purchases and take part " +
                    "in your contests. Our team checks every new community. You will get a " +
                    "notification when it is approved. For a Business, your shop details " +
                    "and the community are checked together, in one step."
            )

            // — What this community is ——————————————————————————————————
            SectionTitle("This community is for")
            // Selection compares ownerType with the literal "business", and chooseType receives
            // the same literal, so these strings must match what the view model checks.
            TypeCard(
                title = "Business",
                subtitle = "A shop or a company. You type the shop details below, once, " +
                    "and send them with the community.",
                emoji = "🏪",
                selected = model.ownerType == "business",
                onClick = { model.chooseType("business") }
            )
            TypeCard(
                title = "Individual",
                subtitle = "Just you: a fan group, a hobby, a neighbourhood. No business " +
                    "details needed.",
                emoji = "🙋",
                selected = model.ownerType == "individual",
                onClick = { model.chooseType("individual") }
            )

            // The notice depends only on the owner type, but the fields depend on
            // needsBusinessDetails as the view model computes it, so the two can show
            // independently.
            if (model.ownerType == "business") BusinessNotice(model, onOpenBusiness)
            if (model.needsBusinessDetails) BusinessFields(model)

            // — Logo ————————————————————————————————————————————————————
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The preview appears only once a logo has been picked, cropped into a 72dp
                // circle.
                model.logo?.let { uri ->
                    AsyncImage(
                        model = uri, contentDescription = "Logo",
                        modifier = Modifier.size(72.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                }
                // ImageOnly limits the system picker to images. A cancelled pick returns null,
                // which the launcher callback ignores.
                OutlinedButton(onClick = {
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }) { Text(if (model.logo == null) "Choose a logo (optional)" else "Choose another logo") }
            }

            // take(40) truncates rather than rejects, so a pasted 45-character name keeps its
            // first 40 characters.
            OutlinedTextField(
                value = model.name, onValueChange = { model.name = it.take(40) },
                label = { Text("Community name") }, supportingText = { Text("Smart TV Buyers of Bhiwadi") },
                modifier = Modifier.fillMaxWidth(), singleLine = true
            )
            OutlinedTextField(
                value = model.description, onValueChange = { model.description = it.take(300) },
                label = { Text("What is it for? (optional)") },
                modifier = Modifier.fillMaxWidth(), minLines = 3
            )

            // — Category ————————————————————————————————————————————————
            SectionTitle("Category")
            // The selected chip is found by key. If category matches no item, firstOrNull gives
            // null and no chip is highlighted.
            ChipRow(
                items = model.categories,
                selected = model.categories.firstOrNull { it.key == model.category },
                label = { it.label },
                onSelect = { model.chooseCategory(it.key) }
            )

            SectionTitle("Who can join?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The positional arguments are selected, onClick and label, and joinMode is
                // written directly with the same literal it is compared against.
                FilterChip(model.joinMode == "open", { model.joinMode = "open" },
                    { Text("Anyone") })
                FilterChip(model.joinMode == "request", { model.joinMode = "request" },
                    { Text("Ask to join") })
            }

            SectionTitle("Who can read the posts?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(model.visibility == "public", { model.visibility = "public" },
                    { Text("Everyone") })
                FilterChip(model.visibility == "members", { model.visibility = "members" },
                    { Text("Members only") })
            }

            // The error line takes space only while the view model holds a message.
            model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Sending is blocked while saving or checking the business. Example: a business owner
            // whose business is not ready but who needs to enter details gets an enabled button. A
            // business at its limit, with no details needed, gets a disabled one.
            val canSend = !model.saving && !model.checkingBusiness &&
                (model.ownerType == "individual" || model.businessReady ||
                    model.needsBusinessDetails)

            // When the lambda passed to submit runs is decided by submit. The lambda itself shows
            // the message for a long duration and then calls onDone.
            Button(
                onClick = {
                    model.submit { message ->
                        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
                        onDone()
                    }
                },
                enabled = canSend,
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) { Text(if (model.saving) "Sending..." else "Send for approval") }
            // navigationBarsPadding adds the system bar inset to the 16dp, so the last button is
            // not hidden behind the navigation bar.
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }
}

/**
 * One owner choice: an emoji, a title and a subtitle, with a radio button.
 */
@Composable
private fun TypeCard(
    title: String,
    subtitle: String,
    emoji: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The same shape feeds clip, background and border so all three follow the same corners.
    // Clipping before clickable keeps the ripple inside them.
    val shape = RoundedCornerShape(18.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (selected) VistaroTint else Color.White, shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) VistaroCrimson else Color(0x33000000), shape
            )
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The emoji is plain text, sized by font size rather than as an image.
        Text(emoji, fontSize = 30.sp)
        Column(
            Modifier.weight(1f).padding(horizontal = 12.dp)
        ) {
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, color = VistaroInk)
            Text(subtitle, fontSize = 13.sp, color = VistaroMuted)
        }
        // Both the radio button and the whole card call the same onClick, so either one selects
        // the option.
        RadioButton(selected, onClick = onClick)
    }
}

/**
 * What the screen has to say about the business this creator already owns.
 */
@Composable
private fun BusinessNotice(model: CreateCommunityViewModel, onOpenBusiness: () -> Unit) {
    // Copied into a local val so that, after the null check below, later branches can use business
    // as non-null; the model property itself could not be smart-cast.
    val business = model.business
    // Branches are tried in order, so a check in progress hides any business data until loading
    // ends.
    when {
        model.checkingBusiness ->
            HintText("Checking your business details...")

        business == null ->
            // No business yet. The fields are right below; this is what they
            // are for.
            HintText(
                "Fill in your shop details below. They are sent to our team " +
                    "together with this community, and you get one answer for both."
            )

        // businessReady is tested before the status check, so a ready business never reaches the
        // "needs changes" branch whatever its status.
        model.businessReady -> {
            HintText(
                "Business: ${business.name} (${business.city ?: ""}). Ready. Its " +
                    "details are already with us, so only the community needs approval."
            )
            OutlinedButton(onClick = onOpenBusiness, modifier = Modifier.fillMaxWidth()) {
                Text("See my business")
            }
        }

        // Any status other than the two literals, such as an empty string, lands here.
        business.status != "registered" &&
            business.status != "verified" -> {
            HintText("Your business details need changes before you can open a community.")
            OutlinedButton(onClick = onOpenBusiness, modifier = Modifier.fillMaxWidth()) {
                Text("Fix my business details")
            }
        }

        else ->
            // Registered or verified, but at its community limit.
            HintText(
                "${business.name} has reached the limit of ${business.maxCommunities} " +
                    "communities. You can still open one as an Individual."
            )
    }
}

/**
 * The business details, typed once, sent with the community.
 */
@Composable
private fun BusinessFields(model: CreateCommunityViewModel) {
    // Each field truncates input with take. Phone and GST are both capped at 15 characters.
    SectionTitle("Your shop or business")
    BizField("Shop or business name", model.bizName) { model.bizName = it.take(100) }
    BizField("Contact person", model.bizContact) { model.bizContact = it.take(80) }
    BizField("Phone number", model.bizPhone, KeyboardType.Phone) { model.bizPhone = it.take(15) }
    BizField("Full shop address", model.bizAddress, minLines = 2) {
        model.bizAddress = it.take(250)
    }
    BizField("City", model.bizCity) { model.bizCity = it.take(80) }
    BizField("GST number (optional)", model.bizGstin) { model.bizGstin = it.take(15) }
    BizField("Website (optional)", model.bizWebsite, KeyboardType.Uri) {
        model.bizWebsite = it.take(120)
    }
    HintText(
        "The type of business is taken from the category you choose below."
    )
}

/**
 * A field is single-line only when minLines is 1, so the address, with 2 lines, can wrap. onChange
 * comes last so callers can pass it as a trailing lambda.
 */
@Composable
private fun BizField(
    label: String,
    value: String,
    keyboard: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange,
        label = { Text(label) },
        singleLine = minLines == 1, minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        modifier = Modifier.fillMaxWidth()
    )
}
