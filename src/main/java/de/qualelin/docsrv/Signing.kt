/*
 * Creates signing keys and applies digital signatures to PDFs with the JDK crypto classes and
 * Bouncy Castle. generateSigningKey makes a 2048-bit RSA key pair and a self-signed X.509
 * certificate. It returns both base64-encoded in a PrivatePublicKeyPair together with its validity
 * date. signPdf decodes that key and certificate again and adds a PDF signature field. It writes
 * an incremental update with a reserved gap, builds a detached CMS container over the bytes PDFBox
 * hands out and fills the container into the gap. The steps must run in that order, because PDFBox
 * fixes the signed byte range when the incremental save starts.
 */
package de.qualelin.docsrv

import de.qualelin.lib.generateRandomString
import de.qualelin.lib.model.KeyVerification
import de.qualelin.lib.model.PrivatePublicKeyPair
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.Calendar
import java.util.Date
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature
import org.bouncycastle.asn1.x500.X500NameBuilder
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/** How long a new key and its certificate are valid. */
private const val KEY_VALIDITY_YEARS = 3L

/**
 * A new RSA key with a self-signed certificate named after [verboseName]. The certificate ends at
 * the start of the day that `verification.signatureValidUntil` names.
 */
fun generateSigningKey(verboseName: String): PrivatePublicKeyPair {
    // RSA with a 2048-bit modulus.
    val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    // Nanoseconds are dropped so the created text has whole seconds.
    val now = LocalDateTime.now().withNano(0)
    // The end is a date: a key made at 10:15 ends at midnight at the start of the same calendar
    // day three years later.
    val validUntil = now.toLocalDate().plusYears(KEY_VALIDITY_YEARS)
    // Subject and issuer are the same name, with verboseName as the common name, which makes the
    // certificate self-signed.
    val subject = X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, verboseName).build()
    // Validity starts now and ends at the start of validUntil, both in the JVM's default time
    // zone, and the builder signs with SHA-256 and RSA using the new private key.
    val certificate = JcaX509v3CertificateBuilder(
        subject,
        BigInteger(64, SecureRandom()),
        Date.from(now.atZone(ZoneId.systemDefault()).toInstant()),
        Date.from(validUntil.atStartOfDay(ZoneId.systemDefault()).toInstant()),
        subject,
        keyPair.public
    ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
    // The private key is stored as base64 PKCS#8 and the certificate as base64 DER, the forms
    // signPdf decodes.
    return PrivatePublicKeyPair(
        _id = generateRandomString(16),
        verboseName = verboseName,
        created = now.toString(),
        verification = KeyVerification(signatureValidUntil = validUntil.toString()),
        privateKey = Base64.getEncoder().encodeToString(keyPair.private.encoded),
        certificate = Base64.getEncoder().encodeToString(certificate.encoded),
    )
}

/**
 * Signs [pdfBytes] with [key]: an incremental update adds a signature whose contents are a
 * detached CMS/PKCS#7 container (SHA-256 with RSA, with the key's certificate). Returns the signed
 * PDF; earlier signatures stay valid. [signerName] defaults to the key's display name.
 */
fun signPdf(pdfBytes: ByteArray, key: PrivatePublicKeyPair, signerName: String? = null): ByteArray {
    // The stored key must be base64 PKCS#8 RSA, or KeyFactory throws.
    val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.privateKey)))
    // The stored certificate must be base64 X.509.
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(key.certificate))) as X509Certificate
    PDDocument.load(pdfBytes).use { doc ->
        val signature = PDSignature()
        // Adobe.PPKLite with adbe.pkcs7.detached marks the contents as a detached PKCS#7 signature
        // over the PDF's byte range.
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE)
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED)
        signature.name = signerName ?: key.verboseName
        signature.signDate = Calendar.getInstance()
        // addSignature must come before the incremental save so that the signature dictionary and
        // its reserved space are written.
        doc.addSignature(signature)
        val out = ByteArrayOutputStream()
        // This writes the update into out with a placeholder, and content yields the exact bytes
        // the signature must cover.
        val externalSigning = doc.saveIncrementalForExternalSigning(out)
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withRSA").build(privateKey), certificate)
        )
        // The signer's certificate is embedded so a verifier does not need it separately.
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        // false makes the container detached: it holds the signature over the content but not the
        // content itself.
        val cms = generator.generate(CMSProcessableByteArray(externalSigning.content.readBytes()), false)
        // Writes the DER container into the placeholder in out; out is complete only after this
        // call.
        externalSigning.setSignature(cms.encoded)
        return out.toByteArray()
    }
}
