// Stand-in for the warehouse service (a 1C host program that can't be had here): a plain HTTP
// server on 127.0.0.1 that speaks the app's protocol. Operations, forms, employees and duty
// notices come from the data files in stubs/warehouse/; answers are computed from each request.
// Run: java stubs/servers/WarehouseStub.java PORT [DATA_DIR] [OUT_DIR]; tests start it in-process.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WarehouseStub {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
    private static final Pattern ITEM = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");
    private final Path data;
    private final Path out;

    WarehouseStub(Path data, Path out) {
        this.data = data;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args.length > 1 ? args[1] : "stubs/warehouse"),
                Path.of(args.length > 2 ? args[2] : "target/stubs"));
        System.out.println("warehouse stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path data, Path out) throws IOException {
        Files.createDirectories(out);
        WarehouseStub stub = new WarehouseStub(data, out);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<String> answer;
        int status = 200;
        if (!exchange.getRequestURI().getPath().endsWith("/hs/ServiceAllegro/update")) {
            status = 404;
            answer = List.of("ERROR;Неизвестный адрес " + exchange.getRequestURI().getPath());
        } else {
            Map<String, String> request = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(request.getOrDefault("employeeId", ""), request.getOrDefault("event", ""),
                    request.getOrDefault("form", ""), decode(request.get("data")), strings(decode(request.get("controls"))));
        }
        byte[] body = json(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    List<String> answer(String employee, String event, String form, String data, List<String> controls) throws IOException {
        if (!lines("employees.txt").contains(employee.trim())) return List.of("ERROR;Сотрудник " + employee + " не найден");
        Map<String, String> values = new LinkedHashMap<>();
        for (String control : controls) values.putIfAbsent(control.split(";", -1)[0], control.substring(control.indexOf(';') + 1));
        String document = "doc-" + employee + "-" + form;
        List<String> result = new ArrayList<>();
        switch (event) {
            case "OperationsList":
                result.add("OperationsList");
                result.addAll(lines("operations.txt"));
                break;
            case "Load":
                for (String operation : lines("operations.txt")) {
                    String[] parts = operation.split(";", 2);
                    if (parts[0].equals(form)) {
                        for (String line : lines("forms/" + parts[1] + ".txt")) result.add(line.replace("{document}", document));
                    }
                }
                if (result.isEmpty()) result.add("ERROR;Нет формы " + form);
                break;
            case "Scan":
                String quantity = cell(values, "Qty", 0).isEmpty() ? "1" : cell(values, "Qty", 0);
                result.add("Items;ADD;1;1;0;;" + data + ";Товар " + data + ";" + quantity);
                result.add("Status;Добавлен " + data + ";1;1;0");
                result.add("PlayBeep");
                break;
            case "Sum":
                result.add("Status;Итого: " + cell(values, "Qty", 0) + " шт., " + ("1".equals(cell(values, "Urgent", 0)) ? "срочно" : "не срочно")
                        + ", " + cell(values, "Place", 0) + ";1;1;0");
                result.add("PlaySuccessSound");
                break;
            case "Finish":
                if (data.isEmpty()) result.add("DoQueryBox;Завершить приёмку?");
                else if (data.equals("1")) result.add("ShowMessage;Приёмка завершена");
                else result.add("ShowToast;Приёмка продолжается");
                break;
            case "Count":
                result.add("ExecuteJavaScript;Count");
                break;
            case "Save":
                result.add("SaveDocumentHeader;" + document);
                result.add("SaveDocumentTable;" + document);
                result.add("ShowToast;Документ сохранён");
                break;
            case "Print":
                String label = "SIZE 57 mm, 40 mm\r\nCLS\r\nTEXT 20,20,\"3\",0,1,1,\"" + form + "\"\r\nTEXT 20,60,\"3\",0,1,1,\"Кол-во: "
                        + cell(values, "Qty", 0) + "\"\r\nPRINT 1\r\n";
                result.add("PrintFormattedTextTSPL;" + Base64.getEncoder().encodeToString(label.getBytes(StandardCharsets.UTF_8)));
                break;
            case "Items":
                result.add("Status;Выбрано: " + values.getOrDefault("Items", "").replace(";", " ").trim() + ";1;1;0");
                break;
            case "GetNotifications":
                List<String> acked = lines(out, "acks.txt");
                for (String notice : lines("notices.txt")) {
                    if (!acked.contains(notice.split(";", 2)[0])) result.add("DutyNotice;" + notice);
                }
                break;
            case "AckNotifications":
                Files.writeString(out.resolve("acks.txt"), data.replace(';', '\n') + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                break;
            default:
                break;
        }
        return result;
    }

    private static String cell(Map<String, String> values, String name, int index) {
        String[] cells = values.getOrDefault(name, "").split(";", -1);
        return index < cells.length ? cells[index].trim() : "";
    }

    private List<String> lines(String name) throws IOException {
        return lines(data, name);
    }

    private static List<String> lines(Path dir, String name) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.exists(file)) return new ArrayList<>();
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) if (!line.isBlank()) result.add(line.strip());
        return result;
    }

    private static String decode(String base64) {
        return base64 == null || base64.isEmpty() ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) result.put(matcher.group(1), unescape(matcher.group(2)));
        return result;
    }

    private static List<String> strings(String json) {
        List<String> result = new ArrayList<>();
        Matcher matcher = ITEM.matcher(json);
        while (matcher.find()) result.add(unescape(matcher.group(1)));
        return result;
    }

    private static String unescape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '\\' || i + 1 == value.length()) {
                out.append(c);
                continue;
            }
            char next = value.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(next);
            }
        }
        return out.toString();
    }

    static String json(List<String> values) {
        StringBuilder out = new StringBuilder("[");
        for (String value : values) {
            if (out.length() > 1) out.append(',');
            out.append('"');
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
        return out.append(']').toString();
    }
}
