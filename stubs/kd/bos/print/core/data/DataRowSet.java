// Stand-in for the platform's kd.bos.print.core.data.DataRowSet: one data row, field key to print field.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;

import kd.bos.print.core.data.field.Field;

public class DataRowSet extends LinkedHashMap<String, Field> {
}
