package ru.ixromex.client.script

/**
 * Убирает параметры типов `<...>` из исходника сценария, чтобы парсер BeanShell
 * воспринимал его как сырой BeanShell/Java. Операторы сравнения `<`/`>` не затрагиваются;
 * комментарии и строковые/символьные литералы копируются без изменений.
 */
object BeanShellJavaCompat {

    fun stripGenerics(source: String): String {
        val out = StringBuilder(source.length)
        var i = 0
        val n = source.length
        while (i < n) {
            val c = source[i]
            when {
                c == '/' && i + 1 < n && source[i + 1] == '/' -> { // строчный комментарий
                    val nl = source.indexOf('\n', i)
                    // The newline stays with the comment; an unterminated block comment likewise
                    // runs to the end.
                    val end = if (nl < 0) n else nl + 1
                    out.append(source, i, end); i = end
                }
                c == '/' && i + 1 < n && source[i + 1] == '*' -> { // блочный комментарий
                    val star = source.indexOf("*/", i + 2)
                    val end = if (star < 0) n else star + 2
                    out.append(source, i, end); i = end
                }
                c == '"' || c == '\'' -> {
                    val end = endOfQuoted(source, i)
                    out.append(source, i, end); i = end
                }
                // isGenericArgList has already found the closing bracket, so "List<Map<K, V>> x"
                // becomes "List x"; i + 1 only guards a null.
                c == '<' && isGenericArgList(source, i) -> {
                    // параметры типов опущены
                    i = endOfGeneric(source, i) ?: (i + 1)
                }
                else -> { out.append(c); i++ }
            }
        }
        return out.toString()
    }

    /**
     * `<` открывает список аргументов типа, только если это не `<<`, ему предшествует имя типа
     * и найдено согласованное закрывающее `>` (см. [endOfGeneric]).
     */
    private fun isGenericArgList(source: String, start: Int): Boolean {
        val n = source.length
        // "<<" is a shift, never a type argument list.
        if (start + 1 < n && source[start + 1] == '<') return false
        if (!precededByTypeName(source, start)) return false
        return endOfGeneric(source, start) != null
    }

    /** Проверяет, что перед `genericStart` (после пробельных символов) стоит имя типа или `.`. */
    private fun precededByTypeName(source: String, genericStart: Int): Boolean {
        var i = genericStart - 1
        while (i >= 0 && source[i].isWhitespace()) i--
        if (i < 0) return false
        val ch = source[i]
        // A preceding '.' admits explicit type arguments such as
        // "Collections.<String>emptyList()".
        return ch == '.' || ch.isJavaIdentifierPart()
    }

    /**
     * Возвращает индекс после согласованного закрывающего `>`, либо null, если по пути
     * встретился символ, недопустимый в списке параметров типов.
     */
    private fun endOfGeneric(source: String, start: Int): Int? {
        // depth counts the opening '<' at start too. For "<Map<K, V>>" it goes 1, 2, 1, 0 and
        // returns the index after the last '>'.
        var depth = 0
        var i = start
        while (i < source.length) {
            val ch = source[i]
            // Hitting a bracket, quote, operator or statement punctuation means the '<' was a
            // comparison. For example, "i < n)" stops at ')' and "a < b && c > d" stops at "&&".
            when (ch) {
                '"', '\'', '/', '(', ')', '{', '}', ';', '=', '+', '-', '*', '%', '!', '~', '^', '|', ':' -> return null
                '&' -> if (i + 1 < source.length && source[i + 1] == '&') return null
                '<' -> depth++
                '>' -> { depth--; if (depth == 0) return i + 1 }
            }
            i++
        }
        return null
    }

    /** Индекс за закрывающим символом строковой/символьной литеры, начинающейся в `start`. */
    private fun endOfQuoted(source: String, start: Int): Int {
        val quote = source[start]
        var i = start + 1
        while (i < source.length) {
            val c = source[i]
            // A backslash skips the escaped character, so an escaped quote does not end the
            // literal.
            if (c == '\\' && i + 1 < source.length) { i += 2; continue }
            i++
            if (c == quote) return i
        }
        // An unterminated literal is copied through to the end of the source.
        return source.length
    }
}
