/**
 * Stand-in for the time-confirmation (ARC) certificate classes of the maker's crypto library
 * com.soltato.jcaos, which is not to be had here. No published layout exists here, so these
 * classes use this plain DER layout of their own:
 *
 * <pre>
 * ARCCertRequest ::= SEQUENCE {
 *     requesterName  UTF8String,
 *     hashedIDN      OCTET STRING,      -- HashedIDNInfoGenerator: hash of IDN (and nonce)
 *     policies       SEQUENCE OF OBJECT IDENTIFIER,
 *     requestTime    GeneralizedTime,
 *     target         HashedDataInfo,
 *     usageType      INTEGER }          -- UsageType flags
 *
 * HashedDataInfo ::= SEQUENCE {
 *     hashAlg        UTF8String,        -- SHA1, SHA256, SHA512
 *     hashedData     OCTET STRING }
 *
 * ARCCertResponse ::= SEQUENCE {
 *     arcCertInfo    ARCCertInfo }
 *
 * ARCCertInfo ::= SEQUENCE {
 *     version        INTEGER,           -- 1
 *     serialNumber   INTEGER,
 *     policies       SEQUENCE OF OBJECT IDENTIFIER,
 *     target         HashedDataInfo,
 *     dateOfIssue    GeneralizedTime,
 *     usageType      INTEGER }
 * </pre>
 *
 * The TSA signs an ARCCertResponse into a CMS SignedData of content type 1.2.410.200032.2.2.
 */
package com.soltato.jcaos.arcCert;
