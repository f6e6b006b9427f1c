package com.alsafen.desktop.platform

import java.util.Properties

/**
 * Helper para guardar/leer secretos en un archivo de propiedades con el
 * formato dual (clave en claro vs `<key>_<codec.id>` protegida).
 */
object SecretProps {

    /** Codec por defecto de la plataforma, o `null` si no hay ninguno usable. */
    fun defaultCodec(): SecretCodec? =
        WindowsDpapiCodec.takeIf { it.available }

    /** Lee el secreto priorizando `<key>_<codec.id>` y cayendo a la clave clara. */
    fun read(props: Properties, key: String, codec: SecretCodec?): String {
        if (codec != null) {
            // A blank protected value, or one that cannot be unprotected, falls through to the
            // plain key.
            props.getProperty("${key}_${codec.id}")
                ?.takeIf { it.isNotBlank() }
                ?.let { codec.unprotect(it) }
                ?.let { return it }
        }
        // A missing key gives "", never null.
        return props.getProperty(key, "")
    }

    /** Guarda el secreto. Cifra si el codec responde; si no, cae a claro.
     *  @return `true` si quedó cifrado. */
    fun write(props: Properties, key: String, value: String, codec: SecretCodec?): Boolean {
        val prefixed = codec?.let { "${key}_${it.id}" }
        if (value.isEmpty()) {
            // Clearing both keys matters because read prefers the protected key, and a leftover
            // protected value would otherwise come back.
            props.setProperty(key, "")
            prefixed?.let(props::remove)
            return false
        }
        val enc = codec?.protect(value)
        return if (enc != null && prefixed != null) {
            props.setProperty(prefixed, enc)
            // Removing the plain key keeps the secret from staying in clear next to its protected
            // copy.
            props.remove(key)
            true
        } else {
            props.setProperty(key, value)
            false
        }
    }

    /** Cifra in situ los secretos `keys` que estén en claro. Los ya cifrados
     *  no tienen valor en la clave clara y se saltan.
     *  @return `true` si migró alguno. */
    fun migrate(props: Properties, keys: List<String>, codec: SecretCodec?): Boolean {
        if (codec == null) return false
        var changed = false
        for (key in keys) {
            val plain = props.getProperty(key)
            // Missing or empty plain values are skipped, so already protected secrets stay as they
            // are.
            if (plain.isNullOrEmpty()) continue
            if (write(props, key, plain, codec)) changed = true
        }
        return changed
    }
}
