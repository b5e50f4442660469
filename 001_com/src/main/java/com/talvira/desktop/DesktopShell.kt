package com.talvira.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvira.desktop.core.integration.DesktopRuntimeChannel
import melronex.desktopapp.generated.resources.Res
import melronex.desktopapp.generated.resources.blooming_k_symbol_dark
import melronex.desktopapp.generated.resources.blooming_k_symbol_light
import org.jetbrains.compose.resources.imageResource

// Header block: brand logo next to the channel and version labels.
@Composable
private fun HeaderBrand(
    runtimeChannel: DesktopRuntimeChannel,
    version: String,
    themeMode: DesktopThemeMode,
    compactLayout: Boolean,
) {
    // The labels take colors as a parameter, so they are read once here.
    val colors = LocalDesktopColors.current
    // In compact layout the row stretches to full width and the gap narrows from 12 to 10 dp.
    Row(
        modifier = if (compactLayout) Modifier.fillMaxWidth() else Modifier,
        horizontalArrangement = Arrangement.spacedBy(if (compactLayout) 10.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HeaderBrandArtwork(
            themeMode = themeMode,
            compact = compactLayout,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            HeaderChannelLabel(runtimeChannel, colors)
            HeaderVersionLabel(version, colors)
        }
    }
}

@Composable
private fun HeaderBrandArtwork(
    themeMode: DesktopThemeMode,
    compact: Boolean,
) {
    // Only Dark selects the dark symbol; every other theme mode falls back to the light one.
    val canonicalSymbol = imageResource(
        if (themeMode == DesktopThemeMode.Dark) {
            Res.drawable.blooming_k_symbol_dark
        } else {
            Res.drawable.blooming_k_symbol_light
        },
    )
    val painter = BitmapPainter(canonicalSymbol)
    // The box is 44×48 dp compact or 54×60 dp otherwise, and Fit keeps the bitmap's aspect ratio
    // inside it. Tests locate the logo by its tag.
    Image(
        painter = painter,
        contentDescription = "Логотип Blooming K",
        modifier = Modifier
            .width(if (compact) 44.dp else 54.dp)
            .height(if (compact) 48.dp else 60.dp)
            .testTag("desktop_brand_logo"),
        contentScale = ContentScale.Fit,
    )
}

@Composable
private fun HeaderChannelLabel(
    runtimeChannel: DesktopRuntimeChannel,
    colors: DesktopColors,
) {
    // Only IsolatedQa shows "Desktop QA"; every other channel reads "Desktop". Tests find this
    // label by its tag, so keep the tag when changing the text.
    Text(
        text = if (runtimeChannel == DesktopRuntimeChannel.IsolatedQa) "Desktop QA" else "Desktop",
        modifier = Modifier.testTag("desktop_channel_label"),
        color = colors.text,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
