/*
 * Holds ready-made composable lambdas for the main activity's slots: button labels, dialog icon,
 * title and text, the top-bar title and back icon, and the search field's placeholder and icons.
 * Each is a val on a Kotlin object, so it is built once and the same lambda instance is passed on
 * every recomposition. Lambdas typed with a RowScope receiver fit row-scoped slots such as button
 * content, and the plain ones fit slots that take a plain composable. They share no state, but
 * each must run inside composition, because stringResource and MaterialTheme read composition
 * locals.
 */
package com.fenvalix.doomtroller

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kotlin initializes this object on first access, and every property below is then created once
 * for the whole process.
 */
object ComposableSingletonsMainActivity {
    /**
     * RowScope receiver lets this be passed to row-scoped content slots such as a Material 3
     * Button's content. Same text as enableServiceDialogButtonText, but with Medium weight instead of
     * Bold.
     */
    internal val enableServiceButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.enable_service_btn),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

    /**
     * No color is given, so Text falls back to the content color of the button that hosts it; at
     * 12sp it is the smallest of the button labels here.
     */
    internal val resetCountersButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.reset_counters_btn),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }

    /**
     * The onPrimary color matches a container filled with the primary color; the label is Bold,
     * like the dialog's enable button.
     */
    internal val allAppsButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.all_apps_btn),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Same string and color as enableServiceButtonText; only the weight differs, Bold here instead
     * of Medium.
     */
    internal val enableServiceDialogButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.enable_service_btn),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * Like resetCountersButtonText, it leaves the color to the enclosing button.
     */
    internal val backToMainButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.back_to_main_btn),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }

    /**
     * The size modifier fixes the image at 240 by 240 dp, and all four padding sides are zero.
     */
    internal val accessibilityDialogIcon: @Composable () -> Unit =
        {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(id = R.drawable.accessibility),
                contentDescription = "Accessibility Icon",
                modifier =
                    androidx.compose.ui.Modifier
                        .size(240.dp)
                        .padding(
                            start = 0.dp,
                            top = 0.dp,
                            end = 0.dp,
                            bottom = 0.dp,
                        ),
            )
        }

    /**
     * This title is a literal, so unlike the stringResource texts it does not follow the device
     * locale.
     */
    internal val accessibilityDialogTitle: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(
                text = "Accessibility Permission",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }

    /**
     * A 20sp line height on 14sp text gives about 1.43 times the font size per line, which spaces
     * out a long description.
     */
    internal val accessibilityDialogText: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(
                text = stringResource(R.string.accessibility_service_description),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                lineHeight = 20.sp,
            )
        }

    /**
     * No color is set, so the color comes from the enclosing top bar.
     */
    internal val configureProfilesTitle: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.configure_profiles_title),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
        }

    /**
     * The AutoMirrored arrow flips to point right in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        }

    /**
     * No size or color is set, so the text field that uses this placeholder supplies its style.
     */
    internal val searchAppsPlaceholder: @Composable () -> Unit =
        {
            Text(stringResource(R.string.search_apps_hint))
        }

    /**
     * Icons.Default refers to the same set as Icons.Filled.
     */
    internal val searchIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
            )
        }

    internal val clearSearchIcon: @Composable () -> Unit =
        {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear",
            )
        }

    /**
     * At 13sp it sits between the reset label's 12sp and the 14sp labels, and it takes its color
     * from its host.
     */
    internal val proUnlockButtonText: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = stringResource(R.string.pro_unlock),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
}
