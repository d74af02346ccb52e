/*
 * Abstract hook that turns request params, name and data into output lines.
 */
package rs.welrozo;

import java.util.List;

public abstract class DataProcessorOnline
{
    public abstract List<String> process(String[] params, String name, String data, String errorMessages);
}
