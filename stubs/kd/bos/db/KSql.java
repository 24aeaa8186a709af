// Stand-in for the platform's KSQL translator: the platform's portable DDL (NVARCHAR, NCLOB, DATETIME, IF NOT EXISTS over
// KSQL_USERTABLES, EXEC p_AlterColumn) turned into PostgreSQL.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class KSql {

    private static final Pattern IF_NOT_EXISTS = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+TABLE\\s+");
    private static final Pattern ALTER_COLUMN = Pattern.compile("(?is)^\\s*EXEC\\s+p_AlterColumn\\s+(.*)$");
    private static final Pattern ARG = Pattern.compile("'((?:[^']|'')*)'");
    private static final String[][] TYPES = {
            {"NVARCHAR", "varchar"}, {"NCLOB", "text"}, {"DATETIME", "timestamp"}, {"BLOB", "bytea"},
            {"XMLTYPE", "xml"}, {"GEOGRAPHY", "text"}, {"NCHAR", "char"}};

    private KSql() {
    }

    /** IF NOT EXISTS (SELECT 1 FROM t WHERE ...) INSERT INTO t(...) VALUES(...): an insert that skips an existing row. */
    private static final Pattern INSERT_IF_NOT_EXISTS = Pattern.compile(
            "(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\((\\s*SELECT\\s+1\\s+FROM\\s+[^()]*)\\)\\s*INSERT\\s+INTO\\s+([\\w.]+)\\s*\\(([^()]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*$");
    /** {ts'yyyy-MM-dd HH:mm:ss'}: a timestamp literal. */
    private static final Pattern TS = Pattern.compile("\\{ts\\s*'([^']*)'\\}");

    static String toPostgres(String sql) {
        List<String> statements = split(sql);
        if (statements.size() > 1 || INSERT_IF_NOT_EXISTS.matcher(sql).find()) {
            List<String> out = new ArrayList<>();
            for (String st : statements) {
                out.add(statement(st));
            }
            return String.join(";\n", out);
        }
        return statement(sql);
    }

    /** Statements separated by ';' outside quoted text. */
    private static List<String> split(String sql) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : sql.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                if (!cur.toString().isBlank()) {
                    list.add(cur.toString());
                }
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!cur.toString().isBlank()) {
            list.add(cur.toString());
        }
        return list;
    }

    private static String statement(String sql) {
        String s = sql.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        Matcher ins = INSERT_IF_NOT_EXISTS.matcher(s);
        if (ins.matches()) {
            s = "INSERT INTO " + ins.group(2) + " (" + ins.group(3) + ") SELECT " + ins.group(4) + " WHERE NOT EXISTS (" + ins.group(1) + ")";
        }
        s = TS.matcher(s).replaceAll("timestamp '$1'");
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1);
        }
        s = IF_NOT_EXISTS.matcher(s).replaceFirst("CREATE TABLE IF NOT EXISTS ");
        for (String[] t : TYPES) {
            s = s.replaceAll("(?i)\\b" + t[0] + "\\b", t[1]);
        }
        Matcher m = ALTER_COLUMN.matcher(s);
        return m.matches() ? alterColumn(m.group(1)) : s;
    }

    /** p_AlterColumn table, column, type, NULL|NOT NULL, flag, default. */
    private static String alterColumn(String args) {
        List<String> a = new ArrayList<>();
        Matcher m = ARG.matcher(args);
        while (m.find()) {
            a.add(m.group(1).replace("''", "'"));
        }
        String table = a.get(0);
        String col = a.get(1);
        String type = a.get(2);
        StringBuilder sql = new StringBuilder("ALTER TABLE " + table + " ALTER COLUMN " + col + " DROP DEFAULT, ALTER COLUMN " + col
                + " TYPE " + type + " USING " + col + "::" + type);
        sql.append(", ALTER COLUMN ").append(col).append("NULL".equalsIgnoreCase(a.get(3)) ? " DROP NOT NULL" : " SET NOT NULL");
        if (a.size() > 5 && !"null".equalsIgnoreCase(a.get(5))) {
            sql.append(", ALTER COLUMN ").append(col).append(" SET DEFAULT ").append(a.get(5));
        }
        return sql.toString();
    }
}
