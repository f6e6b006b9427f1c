package com.alsafen.desktop.platform

/**
 * Codec que protege secretos antes de guardarlos en disco.
 *
 * En un archivo de propiedades el secreto se guarda bajo una de dos claves:
 *  - `<key>`: el valor en claro.
 *  - `<key>_<id>`: el valor protegido por el codec con ese [id].
 */
interface SecretCodec {
    /** Id estable que se usa como sufijo en la clave del disco. */
    val id: String

    /** Cifra [plain]. `null` si cifrar falló (el llamador cae a guardar en claro). */
    fun protect(plain: String): String?

    /** Descifra [stored]. `null` si no pudo (el llamador cae a la clave en claro). */
    fun unprotect(stored: String): String?
}
