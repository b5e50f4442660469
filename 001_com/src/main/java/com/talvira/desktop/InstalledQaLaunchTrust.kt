/*
 * Holds the fixed key ID and public key for installed QA launch tickets, and builds verifiers from
 * them. The first access to the object checks that the SHA-256 of the decoded key matches
 * PublicKeySpkiSha256, so a mismatch makes initialization fail before any verifier exists.
 */
package com.talvira.desktop

import com.talvira.desktop.core.integration.InstalledQaLaunchTicketVerifier
import java.security.MessageDigest
import java.time.Clock
import java.util.Base64

object InstalledQaLaunchTrust {
	const val KeyId = "qa-installed-exe-ed25519-2026-08"

	private const val PublicKeyX509Base64 =
		"MCowBQYDK2VwAyEAe4HZN5fkCfAU/u1okLlT0sTdCTWorbHWZs7ClBlry2k="

	const val PublicKeySpkiSha256 =
		"79F0C1883BC662794232B03B311A1944DC684DA41E0BE61B1EC281D55A50EFBE"

	init {
		val publicKey = Base64.getDecoder().decode(PublicKeyX509Base64)
		val digest = MessageDigest.getInstance("SHA-256")
			.digest(publicKey)
			.joinToString("") { "%02X".format(it) }
		require(digest == PublicKeySpkiSha256) { "Installed QA public key metadata mismatch" }
	}

	internal fun verifier(clock: Clock = Clock.systemUTC()): InstalledQaLaunchTicketVerifier =
		InstalledQaLaunchTicketVerifier(
			keyId = KeyId,
			publicKeyX509 = Base64.getDecoder().decode(PublicKeyX509Base64),
			clock = clock,
		)
}
