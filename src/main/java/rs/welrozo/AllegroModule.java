/*
 * Builds and reads the semicolon-separated lines a script exchanges with its form. Scripts append
 * output lines to a caller's list: controls as "name;type;value;items;format" (plus columns for
 * tables), and commands prefixed ERROR, ShowMessage or DoQueryBox. Incoming lines pass through
 * GetListOfControls into [name, value] pairs, which the lookup methods then search.
 * GetAllTableRows and the filtering GetTableRows overloads instead read the static tableRows,
 * which must be filled before they are called. The marking helpers parse and escape GS1-style
 * codes, and each method with a Cyrillic name only forwards to its English counterpart.
 */
package rs.welrozo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class AllegroModule
{
    public static int JSStatus;
    public static Context context;

    private AllegroModule() {
    }

    /**
     * Fields are joined as given, with no escaping, so a ';' inside any field shifts the later
     * fields; escapeMark turns a marking code's ';' into %3B so that the code stays one field.
     */
    public static void AddControl(List<String> arrControl, String name, String typeControl, String value, String items, String format) {
        arrControl.add(name + ";" + typeControl + ";" + value + ";" + items + ";" + format);
    }
    public static void ДобавитьКонтрол(List<String> arrControl, String name, String typeControl, String value, String items, String format) {
        AddControl(arrControl,name,typeControl,value,items,format);
    }

    /**
     * Same layout as AddControl, with the columns text appended as a sixth field.
     */
    public static void AddElementForProcessingTable(List<String> arrControl, String name, String typeControl, String value, String items, String format, String columns) {
        arrControl.add(name + ";" + typeControl + ";" + value + ";" + items + ";" + format + ";" + columns);
    }
    public static void ДобавитьЭлементДляОбработкиТаблицы(List<String> arrControl, String name, String typeControl, String value, String items, String format, String columns) {
        AddElementForProcessingTable(arrControl,name,typeControl,value,items,format, columns);
    }

    /**
     * Appends "ERROR;text"; ShowError returns the same list object, so a caller can return it in
     * one step.
     */
    public static void GenerateError(List<String> arrControl, String text) {
        arrControl.add("ERROR" + ";" + text);
    }
    public static List<String> ShowError(List<String> arrControl, String text) {
        GenerateError(arrControl, text);
        return arrControl;
    }
    public static List<String> СформироватьОшибку(List<String> arrControl, String text) {
        return ShowError(arrControl, text);
    }

    /**
     * GenerateMessage and ShowMessage append the identical "ShowMessage;text" line.
     */
    public static void GenerateMessage(List<String> arrControl, String text) {
        arrControl.add("ShowMessage" + ";" + text);
    }
    public static void ShowMessage(List<String> arrControl, String text) {
        arrControl.add("ShowMessage" + ";" + text);
    }
    public static void СформироватьСообщение(List<String> arrControl, String text) {
        ShowMessage(arrControl, text);
    }

    /**
     * Appends a "DoQueryBox;text" line and returns the same list.
     */
    public static List<String> ShowQuestion(List<String> arrControl, String text) {
        arrControl.add("DoQueryBox" + ";" + text);
        return arrControl;
    }
    public static List<String> СформироватьВопрос(List<String> arrControl, String text) {
        return ShowQuestion(arrControl, text);
    }

    /**
     * A null array gives an empty list, and null entries are skipped, so the result can be shorter
     * than the input; each row is a new two-element list [name, value], with the name trimmed by
     * GetSubstring.
     */
    public static List<ArrayList<String>> GetListOfControls(String[] arrControl) {
        List<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        if (arrControl == null)
            return result;

        for (String arrCtrl : arrControl) {
            if (arrCtrl != null) {
                ArrayList<String> arr = new ArrayList<String>();
                String name = GetSubstring(arrCtrl).trim();
                // The value is everything after the first ';'. For example, "qty;5;x" gives name
                // "qty" and value "5;x", as does " qty ;5;x". A value that is an empty string still
                // produces a row.
                String value = arrCtrl.substring(Math.min(Math.max(arrCtrl.indexOf(';'), name.length()) + 1, arrCtrl.length()));
                arr.add(name);
                arr.add(value);
                result.add(arr);
            }
        }
        return result;
    }

    public static List<ArrayList<String>> ПолучитьМассивСКонтролами(String[] arrControl) {
        return GetListOfControls(arrControl);
    }

    /**
     * Matches by substring, not equality: the first row whose name contains name wins, so "qty"
     * also hits "qty2" if that row comes first, and an empty name hits row 0. Returns "" when
     * nothing matches, the same as for a control whose value is empty.
     */
    public static String GetValueOfControlByName(List<ArrayList<String>> arrControl, String name) {
        for (int i = 0; i < arrControl.size(); i++) {
            if (arrControl.get(i).get(0).indexOf(name) != -1)
                return arrControl.get(i).get(1);
        }
        return "";
    }

    public static String ПолучитьЗначениеКонтролаПоИмени(List<ArrayList<String>> arrControl, String name) {
        return GetValueOfControlByName(arrControl, name);
    }

    /**
     * Matches the name exactly; the result holds the same row lists as the input, not copies, so
     * editing them edits masWithControl.
     */
    public static List<ArrayList<String>> GetTableRows(List<ArrayList<String>> masWithControl, String nameTable) {
        List<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < masWithControl.size(); i++) {
            if (masWithControl.get(i).get(0).equals(nameTable)) {
                result.add(masWithControl.get(i));
            }
        }
        return result;
    }

    public static List<ArrayList<String>> ПолучитьСтрокиТаблицы(List<ArrayList<String>> masWithControl, String nameTable) {
        return GetTableRows(masWithControl, nameTable);
    }

    /**
     * Columns count from 0 within the value after the name: for value "5;apple;1", column 1 equals
     * "apple". String.split drops trailing empty fields, so in "a;b;" column 2 does not exist and
     * searching it for "" finds nothing.
     */
    public static List<ArrayList<String>> FindTableRowsByValue(List<ArrayList<String>> masWithControl, String nameTable, String valueSearch, int numberColumn) {
        List<ArrayList<String>> result = new ArrayList<ArrayList<String>>();
        for (int i = 0; i < masWithControl.size(); i++) {
            if (masWithControl.get(i).get(0).equals(nameTable)) {
                String val[] = masWithControl.get(i).get(1).split(";");

                if ((val.length > numberColumn) && (val[numberColumn].equals(valueSearch))) {
                    result.add(masWithControl.get(i));
                }
            }
        }
        return result;
    }
    public static List<ArrayList<String>> НайтиСтрокиТаблицыПоЗначению(List<ArrayList<String>> masWithControl, String nameTable, String valueSearch, int numberColumn) {
        return FindTableRowsByValue(masWithControl, nameTable, valueSearch, numberColumn);
    }

    //Получает строку таблицы по значению отпределенной колонки (строка найдена по равеноству найденного значения параметру, переданному в момент вызова)

    public static String FindTableRowByValue(List<ArrayList<String>> masWithControl, String nameTable, String valueSearch, int numberColumn) {
        // Stops at the first match and returns only its value part, without the name; "" means no
        // match.
        for (int i = 0; i < masWithControl.size(); i++) {
            if (masWithControl.get(i).get(0).equals(nameTable)) {
                String val[] = masWithControl.get(i).get(1).split(";");
                if ((val.length > numberColumn) && (val[numberColumn].equals(valueSearch))) {
                    return masWithControl.get(i).get(1);
                }
            }
        }
        return "";
    }
    public static String НайтиСтрокуТаблицыПоЗначению(List<ArrayList<String>> masWithControl, String nameTable, String valueSearch, int numberColumn) {
        return FindTableRowByValue(masWithControl, nameTable, valueSearch, numberColumn);
    }

    /**
     * A row counts as selected when its trimmed value ends in '1' and its name contains nameTable.
     * For name "grid" and value "A;B;1 ", the trimmed "A;B;1" is returned; the first such row
     * wins, and "" means none.
     */
    public static String GetValueOfSelectedItemByName(List<ArrayList<String>> masWithControl, String nameTable) {
        for (int i = 0; i < masWithControl.size(); i++) {
            String val = masWithControl.get(i).get(1).trim();
            if (val.length() != 0) {
                if ((val.substring(val.length() - 1).indexOf("1") != -1) && (masWithControl.get(i).get(0).indexOf(nameTable) != -1))
                    return val;
            }
        }
        return "";
    }
    public static String ПолучитьВыделеннуюСтрокуВТаблице(List<ArrayList<String>> masWithControl, String nameTable) {
        return GetValueOfSelectedItemByName(masWithControl, nameTable);
    }

    /**
     * Returns the text before the first ';', trimmed: " a ;b" gives "a". A string with no ';', or
     * one starting with ';', gives "". Throws NullPointerException on null.
     */
    public static String GetSubstring(String s) {
        int index_del = s.indexOf(";");
        if ((index_del != 0) && (index_del != -1))
            return s.substring(0, index_del).trim();
        else
            return "";
    }
    public static String РазбивкаСтроки(String s) {
        return GetSubstring(s);
    }

    /**
     * The lines of the running script's form, as its args hold them ("name;row;cell;..."); set by
     * the form session before a script runs.
     */
    public static List<String> tableRows = new ArrayList<String>();

    /**
     * Compares the trimmed name for equality, unlike the contains-match of
     * GetValueOfControlByName, and returns whole lines with the name prefix kept.
     */
    public static List<String> GetAllTableRows(String nameTable) {
        List<String> result = new ArrayList<String>();
        for (String row : tableRows) {
            // An empty grid is the single line "name;", which holds no row.
            if (GetSubstring(row).equals(nameTable) && row.length() > nameTable.length() + 1) result.add(row);
        }
        return result;
    }
    public static List<String> ПолучитьВсеСтрокиТаблицы(String nameTable) {
        return GetAllTableRows(nameTable);
    }

    /**
     * Wraps a single column condition into a one-entry map for the general overload.
     */
    public static List<String> GetTableRows(String nameTable, int colSearch, String valueSearch) {
        Map<Integer, String> filter = new java.util.HashMap<Integer, String>();
        filter.put(colSearch, valueSearch);
        return GetTableRows(nameTable, filter);
    }
    public static List<String> ПолучитьСтрокиТаблицы(String nameTable, int colSearch, String valueSearch) {
        return GetTableRows(nameTable, colSearch, valueSearch);
    }

    /**
     * @param filterMap Сопоставление номер колонки и правила ее фильтрации.
     */
    public static List<String> GetTableRows(String nameTable, Map<Integer, String> filterMap) {
        // Every entry of filterMap must match, and an empty map keeps every row. Rows are split
        // again by GetListOfControls and rebuilt as name;value, so the name comes back trimmed in
        // the output.
        List<String> result = new ArrayList<String>();
        for (ArrayList<String> row : GetListOfControls(GetAllTableRows(nameTable).toArray(new String[0]))) {
            // Columns count as in FindTableRowsByValue: from 0 within the value after the name.
            String[] val = row.get(1).split(";");
            boolean matches = true;
            for (Map.Entry<Integer, String> entry : filterMap.entrySet()) {
                int column = entry.getKey();
                // A column past the end of val fails the row instead of throwing: for filter
                // {0:"A", 2:"5"}, line "t;A;x;5" passes and "t;A;x" does not.
                matches &= val.length > column && val[column].equals(entry.getValue());
            }
            if (matches) result.add(row.get(0) + ";" + row.get(1));
        }
        return result;
    }

    public static List<String> ПолучитьСтрокиТаблицы(String nameTable, Map<Integer, String> filterMap) {
        return GetTableRows(nameTable, filterMap);
    }

    /**
     * Any failure, null included, returns -1, which cannot be told apart from a parsed "-1".
     */
    public static int ConvertToInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Removes every (char)0xE8 and each literal text \x1d, splits on the real 0x1D group
     * separator, and takes the first segment that holds "01", a 14-character GTIN, "21" and a
     * serial. For "01" + "12345678901234" + "21XYZ", it returns that segment,
     * "(01)12345678901234(21)XYZ" and "12345678901234". Returns null for null input or when no
     * segment qualifies.
     */
    public static String[] parseMark(String data) {
        if (data == null)
            return null;
        final int GS1_NUMBER_LENGTH = 14;
        final int CHECK_NUMBER_LENGTH = 2;
        final char GS_CHAR = (char) 0x1D;
        final char ESCAPE_CHAR = (char) 0xE8;
        String gs1_01 = "01";
        String gs1_21 = "21";
        String escape_char_str = Character.toString(ESCAPE_CHAR);
        data = data.replace(escape_char_str, "");
        data = data.replace("\\x1d", "");
        String gs_str = Character.toString(GS_CHAR);
        String[] dataSplitArray = data.split(Pattern.quote(gs_str));
        String targetData = null;
        // Looks for "01" + GTIN + "21" + at least one serial character
        for (String item : dataSplitArray) {
            // The minimum of 19 is 2 + 14 + 2 + 1: both two-digit prefixes, the GTIN and one
            // serial character; the serial then runs to the end of the segment.
            boolean isTarget = item.length() >= (CHECK_NUMBER_LENGTH + GS1_NUMBER_LENGTH + CHECK_NUMBER_LENGTH + 1) &&
                    item.startsWith(gs1_01) && item.substring(CHECK_NUMBER_LENGTH + GS1_NUMBER_LENGTH, CHECK_NUMBER_LENGTH + GS1_NUMBER_LENGTH + CHECK_NUMBER_LENGTH).equals(gs1_21);
            if (isTarget) {
                targetData = item;
                break;
            }
        }
        if (targetData == null)
            return null;
        String[] result = new String[3];
        result[0] = targetData;
        String gtin = targetData.substring(CHECK_NUMBER_LENGTH, CHECK_NUMBER_LENGTH + GS1_NUMBER_LENGTH);
        String serial = targetData.substring(CHECK_NUMBER_LENGTH + GS1_NUMBER_LENGTH + CHECK_NUMBER_LENGTH);
        result[1] = "(01)" + gtin + "(21)" + serial;
        result[2] = gtin;
        return result;
    }

    public static String[] РазобратьКодМаркировки(String data)
    {
        return parseMark( data );
    }

    /**
     * Only checks for the 0x1D separator, so a code without it returns false even when parseMark
     * could still read it.
     */
    public static Boolean isMark(String data) {
        return (data != null) && (data.indexOf((char) 29) > -1);
    }

    public static Boolean ЭтоКодМаркировки(String data) {
        return isMark(data);
    }

    /**
     * decodeMark reverses this, but a literal "%3B" already in the input also turns into ';' on
     * decode. Both throw NullPointerException on null.
     */
    public static String escapeMark(String data) {
        return data.replace(";", "%3B");
    }

    public static String ЭкранироватьМаркировку(String data) {
        return escapeMark(data);
    }

    public static String decodeMark(String data) {
        return data.replace("%3B", ";");
    }

    public static String ДекодироватьМаркировку(String data) {
        return decodeMark(data);
    }

    /**
     * Accepts an optional '-', digits and an optional fraction: "-3" and "2.5" pass, while "+1",
     * ".5", "1." and "1e3" do not.
     */
    public static boolean isNumeric(String str) { return str != null && str.matches("-?\\d+(\\.\\d+)?");    }



    /**
     * Only "1" gives true; "true", "0" and null give false.
     */
    public static Boolean parseBoolean(String value)
    {
       if( value == null ) { return false; }
       return value.equalsIgnoreCase( "1" );
    }

    /**
     * Returns true for "true" in any case; null and everything else, including "1", give false.
     */
    public static Boolean parseTrue(String value)
    {
        if( value == null ) { return false; }
        return value.equalsIgnoreCase( "True" );
    }

}
