package com.beltavex.app.core

/**
 * Streaming JSON writer that refuses to produce a malformed document.
 *
 * Misuse (a name without a value, a value without a name, a mismatched or missing close,
 * a second root value) throws at the call that causes it, and [toJson] throws unless the
 * document is complete. Strings must be ASCII.
 */
class JsonOut {

    /**
     * count is the values finished in this container; named means a name is written and still
     * awaits its value.
     */
    private class Frame(val obj: Boolean) { var count = 0; var named = false }
    private val stack = ArrayList<Frame>()
    private val sb = StringBuilder()
    private var rootDone = false

    fun beginObject() = open(true)
    fun endObject() = close(true)
    fun beginArray() = open(false)
    fun endArray() = close(false)

    /** The name of the value the next call writes. Inside an object, always. */
    fun name(name: String): JsonOut {
        val f = stack.lastOrNull()
            ?: throw IllegalStateException("name outside an object")
        check(f.obj) { "name inside an array" }
        check(!f.named) { "two names in a row" }
        // count only rises once a value completes, so the comma separates whole name–value pairs.
        if (f.count > 0) sb.append(',')
        writeString(name)
        sb.append(':')
        f.named = true
        return this
    }

    /**
     * Every value first checks it has a place, then marks that place filled.
     */
    fun value(v: Long): JsonOut { beforeValue(); sb.append(v); afterValue(); return this }
    fun value(v: Int): JsonOut = value(v.toLong())
    fun value(v: Boolean): JsonOut { beforeValue(); sb.append(if (v) "true" else "false"); afterValue(); return this }
    fun value(v: String): JsonOut { beforeValue(); writeString(v); afterValue(); return this }
    fun nullValue(): JsonOut { beforeValue(); sb.append("null"); afterValue(); return this }

    fun field(name: String, v: Long): JsonOut = name(name).value(v)
    fun field(name: String, v: Int): JsonOut = name(name).value(v.toLong())
    fun field(name: String, v: String): JsonOut = name(name).value(v)
    fun field(name: String, v: Boolean): JsonOut = name(name).value(v)

    /** Omit rather than write `null`. */
    fun fieldIfNotNull(name: String, v: Int?): JsonOut = if (v == null) this else field(name, v)
    /** Omit rather than write `null`. */
    fun fieldIfNotNull(name: String, v: Long?): JsonOut = if (v == null) this else field(name, v)
    fun fieldIfNotNull(name: String, v: String?): JsonOut = if (v == null) this else field(name, v)

    /** Omitted when zero. */
    fun fieldIfNonZero(name: String, v: Int): JsonOut = if (v == 0) this else field(name, v)

    /**
     * An empty array still writes the name with [], never omits it.
     */
    fun longArray(name: String, values: LongArray): JsonOut =
        name(name).beginArray().also { for (v in values) value(v) }.endArray()

    fun stringArray(name: String, values: Iterable<String>): JsonOut =
        name(name).beginArray().also { for (v in values) value(v) }.endArray()

    /** True once exactly one root value has been written and every container closed. */
    val isComplete: Boolean get() = rootDone && stack.isEmpty()

    /** The whole document. Throws rather than return bytes a parser would reject. */
    fun toJson(): String {
        check(isComplete) { "the document is not finished" }
        return sb.toString()
    }

    /** Strings are ASCII-only, so: one byte per char. */
    fun toBytes(): ByteArray = toJson().toByteArray(Charsets.US_ASCII)

    /** The document so far; not promised parseable. */
    override fun toString(): String = sb.toString()

    // ── the machine ────────────────────────────────────────────────────────────

    private fun open(obj: Boolean): JsonOut {
        // A container is itself a value, so its place is checked before the bracket is written.
        beforeValue()
        sb.append(if (obj) '{' else '[')
        stack.add(Frame(obj))
        return this
    }

    private fun close(obj: Boolean): JsonOut {
        val f = stack.lastOrNull()
            ?: throw IllegalStateException("nothing to close")
        check(f.obj == obj) { if (obj) "endObject inside an array" else "endArray inside an object" }
        // Closing an object after a name with no value would leave a dangling colon.
        check(!f.named) { "a name has no value" }
        stack.removeAt(stack.size - 1)
        sb.append(if (obj) '}' else ']')
        // The closed container counts as one value of its parent; closing the outermost one
        // completes the root.
        afterValue()
        return this
    }

    /** A value needs a place: the root, or the next element of an array, or a named one. */
    private fun beforeValue() {
        val f = stack.lastOrNull()
        if (f == null) {
            check(!rootDone) { "a second root value" }
        } else if (f.obj) {
            check(f.named) { "a value inside an object needs a name first" }
        } else {
            // In an array, every element after the first is preceded by a comma.
            if (f.count > 0) sb.append(',')
        }
    }

    private fun afterValue() {
        val f = stack.lastOrNull()
        // Only a value written outside any container sets rootDone, so a second root is refused.
        if (f == null) rootDone = true
        else { f.count++; f.named = false }
    }

    private fun writeString(s: String) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '\b' -> sb.append("\\b")
                c == '\u000c' -> sb.append("\\f")
                c.code < 0x20 || c.code == 0x7f -> {
                    sb.append("\\u00")
                    sb.append(HEX[c.code shr 4]).append(HEX[c.code and 0xf])
                }
                c.code > 0x7e -> // US-ASCII encoding would otherwise turn it into '?'
                    throw IllegalArgumentException("non-ASCII character U+${Integer.toHexString(c.code)}")
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }

    private companion object {
        const val HEX = "0123456789abcdef"
    }
}
