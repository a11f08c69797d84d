/*
 * Parses incoming request bodies and builds outgoing replies for the HTTP server. Bodies.parse
 * chooses multipart or URL-encoded parsing by the Content-Type. A multipart body is split on its
 * boundary into parts, and each part's Content-Disposition makes it either a field or, when it has
 * a filename, an UploadedFile. In both formats the first value of a repeated field name is kept.
 * Reply holds a status, a content type and bytes, with factories for JSON (Gson without HTML
 * escaping), HTML and plain text. Images builds a solid-colour PNG with the colour chosen from the
 * seed string's hash, and detects the type of uploaded images from their leading bytes. Html
 * escapes text and wraps a body in a minimal page.
 */
package com.jalralia.agridoctor.backend

import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.zip.CRC32
import java.util.zip.Deflater

/** A file part of a multipart body. */
internal class UploadedFile(val field: String, val filename: String, val contentType: String, val bytes: ByteArray)

/** The fields (form or multipart text parts) and files of a request. */
internal class Form(val fields: Map<String, String>, val files: List<UploadedFile>) {
    /** A field's value, "" when absent. */
    operator fun get(name: String): String = fields[name] ?: ""
    fun has(name: String): Boolean = fields.containsKey(name)
}

/** What the stand-in answers: a status, a content type and the body bytes. */
internal class Reply(val code: Int, val contentType: String, val body: ByteArray) {
    companion object {
        private val gson = GsonBuilder().disableHtmlEscaping().create()

        fun json(value: Any): Reply =
            Reply(200, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

        fun html(html: String, code: Int = 200): Reply =
            Reply(code, "text/html; charset=utf-8", html.toByteArray(Charsets.UTF_8))

        fun text(code: Int, text: String): Reply =
            Reply(code, "text/plain; charset=utf-8", text.toByteArray(Charsets.UTF_8))
    }
}

internal object Bodies {

    /** Parses a request body by its Content-Type: multipart/form-data or application/x-www-form-urlencoded. */
    fun parse(contentType: String?, body: ByteArray): Form {
        val type = contentType ?: ""
        if (type.trim().lowercase().startsWith("multipart/")) {
            val boundary = param(type, "boundary") ?: return Form(emptyMap(), emptyList())
            val fields = LinkedHashMap<String, String>()
            val files = ArrayList<UploadedFile>()
            for (part in multipart(boundary, body)) {
                val disposition = part.headers["content-disposition"] ?: continue
                val name = param(disposition, "name") ?: continue
                val filename = param(disposition, "filename")
                val partType = part.headers["content-type"] ?: ""
                if (filename != null) {
                    files.add(UploadedFile(name, filename, partType, part.body))
                } else if (!fields.containsKey(name)) {
                    val charset = param(partType, "charset")
                        ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
                    fields[name] = String(part.body, charset)
                }
            }
            return Form(fields, files)
        }
        return Form(form(String(body, Charsets.UTF_8)), emptyList())
    }

    /** application/x-www-form-urlencoded, UTF-8; the first value of a repeated name wins. */
    fun form(body: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        if (body.isEmpty()) return out
        for (pair in body.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val name = decode(if (eq < 0) pair else pair.substring(0, eq))
            val value = if (eq < 0) "" else decode(pair.substring(eq + 1))
            if (!out.containsKey(name)) out[name] = value
        }
        return out
    }

    private fun decode(s: String): String =
        try { URLDecoder.decode(s, "UTF-8") } catch (e: IllegalArgumentException) { s }

    class Part(val headers: Map<String, String>, val body: ByteArray)

    /** Splits a multipart body (RFC 2046) into parts; header names are lower-cased. */
    fun multipart(boundary: String, body: ByteArray): List<Part> {
        val dash = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = ArrayList<Part>()
        // The first delimiter may be at the very start (no preamble) or after a preamble line.
        var pos = if (startsWith(body, 0, dash)) dash.size else {
            val i = indexOf(body, delimiter, 0)
            if (i < 0) return parts
            i + delimiter.size
        }
        while (true) {
            if (startsWith(body, pos, "--".toByteArray())) break          // close delimiter
            // skip transport padding and the CRLF after the delimiter
            while (pos < body.size && (body[pos] == ' '.code.toByte() || body[pos] == '\t'.code.toByte())) pos++
            if (startsWith(body, pos, CRLF)) pos += 2 else break
            val end = indexOf(body, delimiter, pos)
            if (end < 0) break
            parts.add(part(body.copyOfRange(pos, end)))
            pos = end + delimiter.size
        }
        return parts
    }

    private val CRLF = "\r\n".toByteArray()
    private val CRLFCRLF = "\r\n\r\n".toByteArray()

    private fun part(bytes: ByteArray): Part {
        val headerEnd: Int
        val bodyStart: Int
        if (startsWith(bytes, 0, CRLF)) {            // no headers
            headerEnd = 0; bodyStart = 2
        } else {
            val i = indexOf(bytes, CRLFCRLF, 0)
            if (i < 0) return Part(emptyMap(), bytes)
            headerEnd = i; bodyStart = i + 4
        }
        val headers = LinkedHashMap<String, String>()
        String(bytes, 0, headerEnd, Charsets.UTF_8).split("\r\n").forEach { line ->
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        return Part(headers, bytes.copyOfRange(bodyStart, bytes.size))
    }

    /**
     * A parameter of a header value such as `form-data; name="files[]"; filename="a.jpg"` or
     * `multipart/form-data; boundary=xyz`. Quoted values are unescaped (backslash escapes, and the
     * %22 / %0D / %0A that OkHttp writes for quotes and line breaks).
     */
    fun param(header: String, name: String): String? {
        var i = header.indexOf(';')
        while (i in 0 until header.length) {
            i++
            while (i < header.length && header[i] == ' ') i++
            val eq = header.indexOf('=', i)
            if (eq < 0) return null
            val key = header.substring(i, eq).trim()
            var j = eq + 1
            while (j < header.length && header[j] == ' ') j++
            val value: String
            if (j < header.length && header[j] == '"') {
                val sb = StringBuilder()
                j++
                while (j < header.length && header[j] != '"') {
                    if (header[j] == '\\' && j + 1 < header.length) j++
                    sb.append(header[j]); j++
                }
                value = sb.toString()
                i = header.indexOf(';', j)
            } else {
                val semi = header.indexOf(';', j)
                value = (if (semi < 0) header.substring(j) else header.substring(j, semi)).trim()
                i = semi
            }
            if (key.equals(name, ignoreCase = true)) {
                return value.replace("%22", "\"").replace("%0D", "\r").replace("%0A", "\n")
            }
        }
        return null
    }

    private fun startsWith(data: ByteArray, at: Int, prefix: ByteArray): Boolean {
        if (at < 0 || at + prefix.size > data.size) return false
        for (k in prefix.indices) if (data[at + k] != prefix[k]) return false
        return true
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        var i = from
        val last = data.size - target.size
        while (i <= last) {
            if (startsWith(data, i, target)) return i
            i++
        }
        return -1
    }
}

internal object Images {
    private val palette = intArrayOf(0x4CAF50, 0x2E7D32, 0x8BC34A, 0x795548, 0xA1887F, 0xFFB300, 0x689F38, 0x5D4037)

    /** A small solid-colour PNG, its colour picked from [seed]. */
    fun png(seed: String, size: Int = 48): ByteArray {
        val rgb = palette[Math.floorMod(seed.hashCode(), palette.size)]
        val raw = ByteArrayOutputStream()
        repeat(size) {
            raw.write(0) // filter: none
            repeat(size) {
                raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF)
            }
        }
        val deflater = Deflater()
        deflater.setInput(raw.toByteArray())
        deflater.finish()
        val zipped = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) zipped.write(buf, 0, deflater.deflate(buf))
        deflater.end()

        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream().also {
            DataOutputStream(it).apply { writeInt(size); writeInt(size); writeByte(8); writeByte(2); writeByte(0); writeByte(0); writeByte(0) }
        }.toByteArray()
        chunk(out, "IHDR", ihdr)
        chunk(out, "IDAT", zipped.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val d = DataOutputStream(out)
        d.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        d.write(typeBytes); d.write(data)
        val crc = CRC32()
        crc.update(typeBytes); crc.update(data)
        d.writeInt(crc.value.toInt())
    }

    /** The content type of uploaded image bytes, by their magic number. */
    fun sniff(bytes: ByteArray): String {
        fun at(vararg b: Int) = bytes.size >= b.size && b.indices.all { bytes[it] == b[it].toByte() }
        return when {
            at(0x89, 0x50, 0x4E, 0x47) -> "image/png"
            at(0xFF, 0xD8, 0xFF) -> "image/jpeg"
            at(0x47, 0x49, 0x46, 0x38) -> "image/gif"
            bytes.size >= 12 && at(0x52, 0x49, 0x46, 0x46) && String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
            at(0x42, 0x4D) -> "image/bmp"
            else -> "application/octet-stream"
        }
    }
}

internal object Html {
    fun esc(s: String): String = buildString(s.length) {
        for (c in s) when (c) {
            '<' -> append("&lt;"); '>' -> append("&gt;"); '&' -> append("&amp;")
            '"' -> append("&quot;"); '\'' -> append("&#39;"); else -> append(c)
        }
    }

    /** A small page: [title] as heading, then [body] (already HTML). */
    fun page(title: String, lang: Lang, body: String): String = """<!DOCTYPE html>
<html lang="${lang.code}"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${esc(title)}</title>
<style>body{font-family:sans-serif;margin:16px;line-height:1.5;color:#212121}h1{font-size:1.4em;color:#2E7D32}
img{max-width:100%;border-radius:6px}.meta{color:#757575;font-size:.9em}</style>
</head><body>
<h1>${esc(title)}</h1>
$body
</body></html>
"""
}
