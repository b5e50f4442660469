/*
 * Builds name-keyed lookup tables of resources by kind, each created lazily on first read. Only
 * the drawable table is filled, through _collectMainDrawable0Resources. The string, string-array,
 * plural and font tables stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package melronex.desktopapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy block runs once, on first access, and that first access is what triggers building every
 * drawable it collects.
 */
private val drawableResourcesMap: MutableMap<String, DrawableResource> by lazy {
    return@lazy mutableMapOf<String, DrawableResource>().apply {
        _collectMainDrawable0Resources(this)
    }
}

private val stringResourcesMap: MutableMap<String, StringResource> by lazy {
    return@lazy mutableMapOf<String, StringResource>().apply {
    }
}

private val stringArrayResourcesMap: MutableMap<String, StringArrayResource> by lazy {
    return@lazy mutableMapOf<String, StringArrayResource>().apply {
    }
}

private val pluralStringResourcesMap: MutableMap<String, PluralStringResource> by lazy {
    return@lazy mutableMapOf<String, PluralStringResource>().apply {
    }
}

private val fontResourcesMap: MutableMap<String, FontResource> by lazy {
    return@lazy mutableMapOf<String, FontResource>().apply {
    }
}


/**
 * Exposes the mutable table as a read-only Map type. Callers get the same instance, not a copy.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResourcesMap
internal val Res.allStringResources: Map<String, StringResource>
    get() = stringResourcesMap
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResourcesMap
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResourcesMap
internal val Res.allFontResources: Map<String, FontResource>
    get() = fontResourcesMap
