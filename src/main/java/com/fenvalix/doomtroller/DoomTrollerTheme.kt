/*
 * Wraps content in Material 3 with a dark scheme only, each listed role taken from a colour
 * resource; roles not passed keep darkColorScheme's defaults.
 */
package com.fenvalix.doomtroller

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

/**
 * There is no light variant: the same dark scheme applies whatever the system theme.
 */
@Composable
fun DoomTrollerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = colorResource(R.color.md_theme_dark_primary),
            onPrimary = colorResource(R.color.md_theme_dark_onPrimary),
            secondary = colorResource(R.color.md_theme_dark_secondary),
            background = colorResource(R.color.md_theme_dark_background),
            surface = colorResource(R.color.md_theme_dark_surface),
            onSurface = colorResource(R.color.md_theme_dark_onSurface),
            onSurfaceVariant = colorResource(R.color.md_theme_dark_onSurfaceVariant),
            outline = colorResource(R.color.md_theme_dark_outline)
        ),
        content = content
    )
}
