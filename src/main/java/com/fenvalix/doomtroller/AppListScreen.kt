/*
 * Lists installed apps so their profiles can be set. A coroutine started on entry loads them on
 * the IO dispatcher into state, a spinner fills the list area until isLoading turns false, and
 * each recomposition filters the loaded list by the search text. Rows are drawn by
 * AppListItemContent from their index into the filtered list, with the stats passed through
 * unchanged. Both the back arrow and the bottom button call onBack.
 */
package com.fenvalix.doomtroller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every launchable app with its profile, filtered by a search on the label or the package name.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppListScreen(
    stats: Map<String, Int>,
    dailyStats: List<DailyAppStat>,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Held as State objects rather than delegated, because the objects themselves are handed to
    // loadInstalledApps.
    val apps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, so loading runs once each time the screen enters composition and is cancelled
    // if the screen leaves first; typing does not restart it.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadInstalledApps(context, apps, isLoading) }
    }
    // Recomputed on every recomposition. An empty query matches every app, and "maps" matches a
    // label "Maps" as well as a package "com.example.maps".
    val shownApps = apps.value.filter {
        it.label.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsMainActivity.configureProfilesTitle,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsMainActivity.backIcon) }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The clear button exists only while there is text; tapping it empties the query, so
            // the full list returns.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsMainActivity.searchAppsPlaceholder,
                leadingIcon = ComposableSingletonsMainActivity.searchIcon,
                trailingIcon = if (query.isEmpty()) null else {
                    { IconButton(onClick = { query = "" }, content = ComposableSingletonsMainActivity.clearSearchIcon) }
                },
                singleLine = true
            )
            // weight(1f) gives the list whatever height the search field and the bottom button
            // leave, so the button stays at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (isLoading.value) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Items are counted from shownApps, and the key lambda reads packageName
                        // from each AppInfo.
                        items(
                            shownApps.size,
                            key = ItemKeyIndexer({ (it as AppInfo).packageName }, shownApps),
                            contentType = ItemContentTypeIndexer(NullItemKey, shownApps)
                        ) { index ->
                            AppListItemContent(index, shownApps, stats, dailyStats)
                        }
                    }
                }
            }
            Button(onClick = onBack, Modifier.fillMaxWidth(), content = ComposableSingletonsMainActivity.backToMainButtonText)
        }
    }
}
