package com.talvira.desktop

/** Catalog signing key: its id and the Ed25519 public key as X.509 SubjectPublicKeyInfo bytes. */
internal class DesktopDictationModelTrustKey(
    val keyId: String,
    val publicKeyX509: ByteArray,
)
