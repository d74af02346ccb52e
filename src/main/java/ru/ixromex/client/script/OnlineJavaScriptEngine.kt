package ru.ixromex.client.script

import bsh.Interpreter
import bsh.Primitive
import rs.welrozo.AllegroModule

/**
 * BeanShell-интерпретатор для клиентских сценариев (OnLine/JavaScript).
 * Накопленные строки сценария оборачиваются в BeanShell-метод
 * `process(args, Form, EventName, Barcode)`.
 *
 * После [compile] экземпляр может многократно выполняться через [execute].
 */
class OnlineJavaScriptEngine {

    private var interpreter: Interpreter? = null

    var lastError: String? = null
        private set

    private val pending = mutableListOf<String>()

    val isReady: Boolean get() = interpreter != null

    /** Добавляет одну непустую строку сценария. */
    fun queue(payload: String) {
        val trimmed = payload.trim()
        if (trimmed.isNotEmpty()) pending.add(trimmed)
    }

    /**
     * Собирает накопленные строки в один сценарий для [operation] и компилирует его.
     * Возвращает false (с [lastError]) при ошибке.
     */
    fun compile(operation: String): Boolean {
        // With nothing queued, any previously compiled interpreter is kept and success is
        // reported.
        if (pending.isEmpty()) return true
        val source = buildSource(operation, pending.toList())
        // Queued lines are consumed even when compilation fails and must be queued again.
        pending.clear()
        // Убираем параметры типов, которые парсер BeanShell не понимает.
        val cleaned = BeanShellJavaCompat.stripGenerics(source)

        lastError = null
        return try {
            val interp = Interpreter()
            // Классы сценария разрешаются через classloader модуля.
            interp.setClassLoader(AllegroModule::class.java.classLoader)
            // Объявление метода process(...) здесь только определяется, а не исполняется.
            interp.eval(cleaned)
            interpreter = interp
            true
        } catch (e: Exception) {
            // A failed compile drops the earlier interpreter, so isReady becomes false.
            interpreter = null
            lastError = "Ошибка ${e.javaClass.simpleName}:\n${e.message}"
            false
        }
    }

    /**
     * Выполняет `process` для входных [args] (у каждой непустой строки отбрасывается последний
     * символ) и возвращает результат сценария как список строк.
     * Возвращает null, если сценарий не скомпилирован, [event] пуст, сценарий ничего не вернул
     * или выполнение завершилось ошибкой.
     */
    fun execute(args: Array<String>, form: String, event: String, barcode: String): List<String>? {
        lastError = null
        val interp = interpreter ?: return null
        // Blocks whose event name came out empty can never match, because an empty event is
        // rejected here.
        if (event.isEmpty()) return null

        // The last character of each non-empty argument is dropped: "12;" becomes "12".
        val arguments = args.map { if (it.isEmpty()) it else it.substring(0, it.length - 1) }
        return try {
            // The interpreter is reused, so these variables overwrite the previous call's values.
            interp.set("jsArgs", arguments.toTypedArray())
            interp.set("jsForm", form)
            interp.set("jsEvent", event)
            interp.set("jsBarcode", barcode)
            val result = interp.eval("process(jsArgs, jsForm, jsEvent, jsBarcode)")
            unwrap(result)
        } catch (e: Exception) {
            lastError = e.toString()
            null
        }
    }

    companion object {
        /**
         * Оборачивает строки сценария в процедуру `process(...)`, маршрутизируя по `Form` +
         * `EventName`, и добавляет импорты (на Android — также `android.*`).
         */
        internal fun buildSource(operation: String, snippets: List<String>): String {
            val form = escapeJava(operation)
            val body = snippets.joinToString("") { raw ->
                val event = escapeJava(beforeFirstSemicolon(raw))
                val code = afterFirstSemicolon(raw)
                // Each snippet becomes its own if-block, so blocks for the same event run in queue
                // order until one returns; otherwise process reaches the final return null.
                " if ((Form.equals(\"$form\")) && (EventName.equals(\"$event\"))) \n{\n$code\n}\n"
            }
            val androidImports = if (androidAvailable()) {
                "\n  import android.view.View;\n  import android.database.Cursor;\n" +
                    "  import android.database.sqlite.SQLiteDatabase;\n"
            } else ""
            return """
          import rs.welrozo.DataProcessorOnline;
          import rs.welrozo.AllegroModule;
          import java.util.ArrayList;
          import java.util.List;
          import java.util.Map;
$androidImports
process(args, Form, EventName, Barcode) {
$body
  return null; 
}
""".trimIndent()
        }

        /** Доступны ли классы Android в classpath. */
        private fun androidAvailable(): Boolean = try {
            // Any failure to load this class, including linkage errors, means Android is absent.
            Class.forName("android.media.ToneGenerator")
            true
        } catch (_: Throwable) {
            false
        }

        /** Строки сценария приходят в виде `ИмяСобытия; код сценария`. */
        fun beforeFirstSemicolon(line: String): String {
            val index = line.indexOf(';')
            // Without a semicolon, or with one at index 0, both halves are empty. "Click ; run()"
            // gives event "Click" and code "run()".
            return if (index <= 0) "" else line.substring(0, index).trim()
        }

        /** Часть после первой `;` — код сценария как есть. */
        fun afterFirstSemicolon(line: String): String {
            val index = line.indexOf(';')
            return if (index <= 0) "" else line.substring(index + 1).trim()
        }

        /**
         * Backslashes are doubled before quotes are escaped, otherwise the backslash added for
         * each quote would be doubled too: a"b becomes a\"b.
         */
        internal fun escapeJava(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

        private fun unwrap(value: Any?): List<String>? {
            if (value == null) return null
            val unwrapped = if (value is Primitive) {
                if (value == Primitive.NULL || value == Primitive.VOID) return null
                value.value
            } else value
            if (unwrapped == null) return null
            // Only a List result is returned; any other value gives null, and null elements become
            // "".
            val list = unwrapped as? List<*> ?: return null
            return list.map { it?.toString() ?: "" }
        }
    }
}
