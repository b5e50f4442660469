package com.talvira.desktop.core.integration

/**
 * Internal, so only this module can refer to the identifier. Matching is by exact string.
 */
internal const val VOICE_OPUS_OGG_PROFILE_V1 = "voice.opus_ogg.v1"
