/*
 * Recovery-code input helpers all start from AccountCrypto normalization cut to 64 characters,
 * then group it in fours, check it against the 20-character length and alphabet, or build a
 * progress message.
 */
package com.talvira.desktop

import com.talvira.desktop.core.crypto.AccountCrypto

fun normalizedRecoveryCodeInput(value: CharSequence): String =
    AccountCrypto.normalizedRecoveryCode(value).take(64)

fun groupedRecoveryCodeInput(value: CharSequence): String =
    normalizedRecoveryCodeInput(value).chunked(4).joinToString(separator = "-")

fun isCompleteRecoveryCode(value: CharSequence): Boolean {
    val normalized = normalizedRecoveryCodeInput(value)
    return normalized.length == RECOVERY_CODE_CHARACTER_COUNT &&
        normalized.all { character -> RECOVERY_CODE_ALPHABET.contains(character) }
}

fun recoveryCodeProgress(value: CharSequence): String {
    val normalizedLength = normalizedRecoveryCodeInput(value).length
    // For 9 normalized characters this reads 9 of 20 and 9 / 4 = 2 groups; minOf stops the group
    // count at 5 because input may reach 64 characters.
    return "Введено $normalizedLength из " +
        "$RECOVERY_CODE_CHARACTER_COUNT символов · ${minOf(5, normalizedLength / 4)} из 5 групп"
}

const val RECOVERY_CODE_CHARACTER_COUNT = 20
const val RECOVERY_CODE_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
