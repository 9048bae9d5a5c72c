package dev.keel.core.ftp

import java.security.cert.CertificateException

/** An FTPS server offered a certificate that isn't trusted. */
class UntrustedCertificate(val info: CertificateInfo) :
    CertificateException("certificate not trusted: ${info.reason}")
