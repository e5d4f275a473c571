/*
 * Decides whether a PDF's embedded signatures are intact. It loads the PDF with PDFBox and checks
 * each signature's CMS data with Bouncy Castle against the bytes that signature covers. Every
 * failure to read or verify ends as an invalid Result rather than an exception.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.lib.logger
import java.io.IOException
import org.apache.pdfbox.pdmodel.PDDocument
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSException
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Selector

/**
 * Checks the signatures embedded in a PDF against the bytes their byte ranges cover, with the
 * certificates the signatures carry. Whether a certificate is trusted is not part of this check.
 */
object SignatureValidator {
    /**
     * A single flag: false covers unsigned, unreadable and failed cases alike, so callers cannot
     * tell them apart.
     */
    data class Result(val isValid: Boolean)

    /**
     * Valid only if the PDF has at least one signature and every signer of every signature
     * verifies. An unsigned PDF, or bytes that are no readable PDF or signature, give invalid.
     */
    fun validate(pdfBytes: ByteArray): Result {
        try {
            // use closes the document on every return path, including the early returns inside the
            // block.
            PDDocument.load(pdfBytes).use { doc ->
                val signatures = doc.signatureDictionaries
                if (signatures.isEmpty()) return Result(false)
                // getSignedContent gives the bytes the signature's ranges cover and getContents
                // gives the CMS blob, so each detached signature is checked against exactly its
                // ranges. all stops at the first signature that fails.
                val allValid = signatures.all { signature ->
                    val cms = CMSSignedData(CMSProcessableByteArray(signature.getSignedContent(pdfBytes)), signature.getContents(pdfBytes))
                    val signers = cms.signerInfos.signers
                    // A signature with no signers counts as invalid, since all would be true on an
                    // empty list.
                    signers.isNotEmpty() && signers.all { signer ->
                        @Suppress("UNCHECKED_CAST")
                        val cert = cms.certificates.getMatches(signer.sid as Selector<X509CertificateHolder>).firstOrNull()
                        // The signer's certificate is looked up by signer id among the
                        // certificates the CMS carries. If none matches, that signer fails.
                        cert != null && signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert))
                    }
                }
                return Result(allValid)
            }
        } catch (e: IOException) {
            logger.warn { "PDF not readable for signature validation: ${e.message}" }
            return Result(false)
        } catch (e: CMSException) {
            // Also thrown when the signed bytes no longer match the digest the signer signed.
            logger.warn { "Signature not verifiable: ${e.message}" }
            return Result(false)
        }
    }
}
