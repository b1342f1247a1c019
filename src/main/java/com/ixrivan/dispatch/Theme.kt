/*
 * Defines the app's look: a fixed palette and corner shape, a Material 3 theme built from them,
 * and reusable composables for input fields, header rows, avatars, icon tiles, buttons and a
 * decorative ring drawing. DispatchTheme maps the palette into Material color roles, but the other
 * composables mostly pass palette constants directly rather than reading them from the theme.
 * Avatars go through FacePhoto, which loads a photo off the main thread, keyed by the avatar id.
 * Until a photo arrives, or when there is no usable id, it falls back to Face's colored initial.
 * TopBar and AccountBanner assemble these pieces into dark header rows.
 */
package com.ixrivan.dispatch

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val AppTitle = "示例视频调度"

// Explicit palette.
val Night = Color(0xFF0C1520)                // header background
val Night2 = Color(0xFF152232)               // account banner background
val Signal = Color(0xFF1C9ED8)               // accent
/**
 * Brand is the same Color value as Signal, so editing Signal changes both.
 */
val Brand = Signal
val Ink = Color(0xFF15202B)                  // text
val Muted = Color(0xFF6A7380)                // secondary text
val Line = Color(0xFFE2E6EB)                 // borders / hairlines
val Paper = Color(0xFFF3F5F7)                // app background
val Card = Color(0xFFFFFFFF)
val FieldFill = Color(0xFFEEF2F5)            // input field fill
val Online = Color(0xFF1F8A54)               // green
val Danger = Color(0xFFC81E3A)               // destructive red
/**
 * Shared by AppField and ActionBtn, so changing the radius changes fields and buttons together.
 */
val Corner = RoundedCornerShape(12.dp)

// Avatar background colors, picked by name hash.
private val faceColors = listOf(Color(0xFF1C9ED8), Color(0xFF0F766E), Color(0xFFB45309), Color(0xFF5B4B8A), Color(0xFFBE123C), Color(0xFF0369A1))

/**
 * Maps the palette onto Material 3 color roles. Roles not listed here keep the values
 * lightColorScheme gives them.
 */
@Composable
fun DispatchTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Signal,
            onPrimary = Color.White,
            background = Paper,
            onBackground = Ink,
            surface = Card,
            onSurface = Ink,
            outline = Line,
        ),
        content = content
    )
}

// Filled input field; the border shows only when focused.
@Composable
fun AppField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    singleLine: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A password field always gets the password keyboard, whatever keyboardType was passed.
    // fillMaxWidth is appended after the caller's modifier, so every field stretches to its
    // parent's width.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 13.sp) },
        singleLine = singleLine,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        modifier = modifier.fillMaxWidth(),
        shape = Corner,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Ink,
            unfocusedTextColor = Ink,
            focusedContainerColor = FieldFill,
            unfocusedContainerColor = FieldFill,
            disabledContainerColor = FieldFill,
            focusedBorderColor = Signal,
            unfocusedBorderColor = Color.Transparent,
            cursorColor = Signal,
            focusedLabelColor = Signal,
            unfocusedLabelColor = Muted,
        )
    )
}

// Dark header bar with an accent bar, optional back button and optional end content.
@Composable
fun TopBar(title: String, blue: Boolean = false, onBack: (() -> Unit)? = null, end: @Composable () -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Night)
            .height(56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The accent bar is drawn first, so it sits at the left edge before the back button or
        // spacer.
        Box(Modifier.width(3.dp).height(22.dp).background(Signal, RoundedCornerShape(2.dp)))
        // Without a back handler, a 10dp spacer keeps the title clear of the accent bar.
        if (onBack != null) {
            IconButton(onClick = onBack) { Text("←", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
        } else Spacer(Modifier.width(10.dp))
        // weight(1f) lets the title take all leftover width, which pushes the end content to the
        // right edge.
        Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.3.sp,
            modifier = Modifier.weight(1f))
        end()
    }
}

// Colored avatar with the first character of the name.
@Composable
fun Face(name: String, size: Dp = 40.dp) {
    // Masking off the sign bit turns a negative hashCode into a non-negative index. For example, a
    // hash of -5 becomes 2147483643, and 2147483643 % 6 = 3 picks the fourth color. The same name
    // always maps to the same color.
    val color = faceColors[(name.hashCode() and 0x7fffffff) % faceColors.size]
    // Whitespace is trimmed first, a blank name falls back to a fixed character, and only the
    // first character is kept. For example, "  Ana " shows "A".
    val initial = name.trim().ifBlank { "人" }.take(1)
    // The letter scales with the circle: at the default 40dp it is 16.8sp.
    Box(
        Modifier.size(size).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center
    ) { Text(initial, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.SemiBold) }
}

// Avatar that loads the user's photo; avatar is the photo id.
@Composable
fun FacePhoto(api: Api, avatar: String, name: String, size: Dp = 40.dp) {
    // Keying remember on avatar resets the bitmap to null when the id changes, so a previous
    // user's photo is not shown while the new one loads.
    val bmp = remember(avatar) { mutableStateOf<Bitmap?>(null) }
    // LaunchedEffect restarts on a new avatar and cancels any load still running for the old one.
    LaunchedEffect(avatar) {
        // A non-numeric id falls back to 0, so it takes the no-photo path.
        val pid = avatar.toIntOrNull() ?: 0
        // Only positive ids are loaded, on the IO dispatcher. A null result leaves the initial
        // avatar in place.
        bmp.value = if (pid > 0) withContext(Dispatchers.IO) { loadPhoto(api, pid) } else null
    }
    val b = bmp.value
    // The cropped photo gets a thin Line border. Otherwise, including while loading, the colored
    // initial is shown.
    if (b != null) {
        Image(bitmap = b.asImageBitmap(), contentDescription = name,
            modifier = Modifier.size(size).clip(CircleShape).border(1.dp, Line, CircleShape),
            contentScale = ContentScale.Crop)
    } else Face(name, size)
}

// Account header: accent bar, avatar, name and account · role subtitle (white text).
@Composable
fun AccountBanner(displayName: String, username: String, role: String, onClick: (() -> Unit)? = null, api: Api? = null, avatar: String = "") {
    // clickable comes before padding, so the padded area is tappable as well, and it is applied
    // only when a handler is given.
    Row(
        Modifier.fillMaxWidth().background(Night2).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.width(3.dp).height(36.dp).background(Signal, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(10.dp))
        // Falls back from display name to username, then to a fixed placeholder, so the avatar and
        // title never get an empty string.
        val name = displayName.ifBlank { username }.ifBlank { "未登录" }
        // The photo is tried only when an Api is supplied. Otherwise the initial avatar is drawn
        // directly.
        if (api != null) FacePhoto(api, avatar, name, 40.dp) else Face(name, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // A blank username shows a dash and a blank role shows a default role label.
            Text("${username.ifBlank { "—" }}  ·  ${role.ifBlank { "队员" }}", color = Color(0xFF8AA0B5), fontSize = 12.sp, maxLines = 1)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = Color(0xFF8AA0B5))
    }
}

/**
 * Draws the icon in its tint over a rounded tile filled with the same tint at 12% alpha.
 */
@Composable
fun Mark(icon: ImageVector, tint: Color = Signal) {
    Box(
        Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(tint.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center
    ) { Icon(icon, null, modifier = Modifier.size(22.dp), tint = tint) }
}

/**
 * light selects white for use on dark headers and Ink for light backgrounds.
 */
@Composable
fun Gear(onClick: () -> Unit, light: Boolean = true) {
    IconButton(onClick = onClick) {
        Icon(Icons.Filled.Settings, "设置", tint = if (light) Color.White else Ink)
    }
}

// Action button — primary (blue filled), outlined (blue border), or danger (red filled).
@Composable
fun ActionBtn(label: String, icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = true, danger: Boolean = false) {
    // danger overrides filled, so filled = false with danger = true still gives a red filled
    // button.
    val bg = if (danger) Danger else if (filled) Signal else Color.Transparent
    // Content is white on both filled variants and Signal only on the outlined one.
    val fg = if (!filled && !danger) Signal else Color.White
    // Only the outlined case (neither filled nor danger) uses OutlinedButton. Its colors come from
    // outlinedButtonColors, so bg is not used there.
    if (!filled && !danger) {
        OutlinedButton(
            onClick = onClick, modifier = modifier.height(48.dp), shape = Corner,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Signal)
        ) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = fg); Spacer(Modifier.width(8.dp))
            Text(label, fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1)
        }
    } else {
        Button(
            onClick = onClick, modifier = modifier.height(48.dp), shape = Corner,
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg)
        ) {
            Icon(icon, null, modifier = Modifier.size(18.dp), tint = fg); Spacer(Modifier.width(8.dp))
            Text(label, fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1)
        }
    }
}

@Composable
fun NightRings(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // The rings are centered near the top-right, at 82% of the width and 22% of the height.
        val c = Offset(size.width * 0.82f, size.height * 0.22f)
        // For a 400×200 canvas, the center is (328, 44) and maxR is 220.
        val maxR = size.maxDimension * 0.55f
        // Five rings are spaced evenly out to maxR: 44, 88, 132, 176 and 220 in the example above.
        // Alpha climbs from 0.10 to 0.18, so the outer rings are the most visible.
        for (i in 1..5) {
            drawCircle(Signal.copy(alpha = 0.08f + i * 0.02f), radius = maxR * i / 5f, center = c, style = Stroke(width = 1.2f))
        }
        // A small solid dot marks the shared center of the rings.
        drawCircle(Signal.copy(alpha = 0.9f), radius = 4f, center = c)
    }
}
