// Stand-in for the platform's kd.bos.utils.DbTypeConverter: a text value as the Java value of a java.sql.Types column type.
package kd.bos.utils;

import java.math.BigDecimal;
import java.sql.Types;

public class DbTypeConverter {

    private DbTypeConverter() {
    }

    /** The converted value, or the text itself where it does not convert. */
    public static Object safeConvert(int dbType, String value) {
        try {
            switch (dbType) {
                case Types.BIGINT: return Long.valueOf(value.trim());
                case Types.INTEGER: return Integer.valueOf(value.trim());
                case Types.FLOAT:
                case Types.DOUBLE: return Double.valueOf(value.trim());
                case Types.DECIMAL:
                case Types.NUMERIC: return new BigDecimal(value.trim());
                default: return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
