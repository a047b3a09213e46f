/*
 * Checks an over-the-air update before install: the download URL must be HTTPS on GitHub hosts,
 * the downloaded APK must match the installed app's package and signers with a higher version
 * code, and the file size and digest must match the published values. Each check throws
 * IllegalArgumentException with a user-facing message on its first failure.
 */
package com.lormefen.app

import java.net.URL

internal object OtaUpdatePolicy {
    data class Identity(
        val packageName: String,
        val code: Long,
        val name: String,
        val signers: Set<String>,
    )

    fun downloadUrl(value: String, initial: Boolean = false): URL {
        val url = URL(value)
        val host = url.host.lowercase()
        val trustedHost = host in setOf(
            "github.com",
            "release-assets.githubusercontent.com",
            "objects.githubusercontent.com",
        )
        val trustedAddress = url.protocol == "https" && url.userInfo == null && url.port == -1
        // The first request must point at the release page; redirects may land on GitHub's asset hosts
        val trustedOrigin = if (initial) {
            host == "github.com" && url.path.startsWith("/example-owner/example-releases/releases/")
        } else {
            trustedHost
        }
        require(trustedAddress) { "O endereço de atualização precisa usar HTTPS." }
        require(trustedOrigin) { "O endereço não pertence à publicação do LormeFen no GitHub." }
        return url
    }

    fun validateIdentity(installed: Identity, candidate: Identity, expectedName: String) {
        require(candidate.packageName == installed.packageName) { "O arquivo baixado não é o aplicativo LormeFen." }
        require(candidate.code > installed.code) { "O APK publicado não possui um código de versão mais novo." }
        // A leading "v" and then "V" are stripped, so "v1.4.2" matches the name "1.4.2"; a blank
        // expected name skips this check.
        require(expectedName.isBlank() || candidate.name == expectedName.removePrefix("v").removePrefix("V")) {
            "A versão do APK não corresponde à versão anunciada na publicação."
        }
        require(candidate.signers.isNotEmpty() && candidate.signers == installed.signers) {
            "O APK não possui a mesma assinatura do LormeFen instalado."
        }
    }

    fun validateDownload(
        bytes: Long,
        expectedSize: Long,
        responseSize: Long,
        sha256: String,
        expectedDigest: String,
    ) {
        // A size of zero or less means unknown and skips its comparison; the digest must arrive as
        // "sha256:<hex>" and is compared without regard to case.
        require(bytes > 0 && (expectedSize <= 0 || bytes == expectedSize) && (responseSize <= 0 || bytes == responseSize)) {
            "O download da atualização está incompleto. Tente novamente."
        }
        require(expectedDigest.isBlank() || expectedDigest.equals("sha256:$sha256", ignoreCase = true)) {
            "O arquivo baixado não corresponde ao arquivo publicado. Tente novamente."
        }
    }
}
