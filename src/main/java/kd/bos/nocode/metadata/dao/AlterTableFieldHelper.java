/*
 * Turns a metadata field into DDL statements that keep a table column in line with the field's
 * JDBC type code. addAlterTableField checks the field against the existing table schema. It
 * appends an ALTER TABLE ADD statement when the column is absent. When needAlterColumn reports a
 * type change, it appends a p_AlterColumn call instead, built from getColumnType, getColumnIsNull,
 * getColumnModifyFlag and getColumnDefaultValue. The notSupportBlobFilter flag turns BLOB and
 * NCLOB columns into fixed-length 2000-character text columns in both paths.
 * getCreateTableFieldDesc reuses the same column description for create-table column lists.
 */
package kd.bos.nocode.metadata.dao;

import java.sql.Types;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.SqlObject;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IDBField;
import kd.bos.nocode.ext.metadata.entity.field.IFieldTypeChangeSupport;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeMulRefBillField;

/**
 * 生成增加字段
 */
public class AlterTableFieldHelper {

    private static final String ALTER_COLUMN_SQL = "EXEC p_AlterColumn '%s', '%s', '%s', '%s', '%s', '%s';";// 修改表列sql

    /**
     * Fallback definition for type codes that genFieldDesc does not list; getColumnType's default
     * case uses the same NVARCHAR(50).
     */
    static final String NVARCHAR_DEFAULT_SQL = "%s NVARCHAR(50) NULL";  // 默认使用NVARCHAR字段

    /**
     * Length used for VARCHAR or NVARCHAR columns that replace BLOB or NCLOB when
     * notSupportBlobFilter is true.
     */
    private static final int LENGTH_CLOB_DM = 2000; // 不支持大字段时使用的字符长度

    private AlterTableFieldHelper(){}

    /**
     * Appends at most one statement to the caller-owned sqlList. It appends nothing when the field
     * has no name, when the description is empty, or when the column exists and needs no
     * alteration.
     */
    public static void addAlterTableField(List<SqlObject> sqlList, String tableName, Field<?> field, DbMetadataTable tableSchema,boolean notSupportBlobFilter) {
        String fieldName = field.getFieldName();
        if(StringUtils.isEmpty(fieldName)) {
            return;
        }
        String fieldDesc = genFieldDesc(field,notSupportBlobFilter);
        if(StringUtils.isEmpty(fieldDesc)) {
            return;
        }

        String sql = "";
        boolean isExistsField = IDBField.existsFieldInTableSchema(tableSchema, fieldName);//是否存在表字段
        // Example: table t_a with a new VARCHAR field fname of length 100 gives "ALTER TABLE t_a
        // ADD fname NVARCHAR(100) NULL;".
        if (!isExistsField) {//字段是否存在
            // 新增字段
            sql = String.format("ALTER TABLE %s ADD %s;", tableName, fieldDesc);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        } else if (needAlterColumn(field, tableSchema)) {
            // 修改字段
            sql = String.format("EXEC p_AlterColumn '%s', '%s', '%s', '%s', '%s', '%s';", tableName, fieldName, getColumnType(field,notSupportBlobFilter),
                    getColumnIsNull(field), getColumnModifyFlag(field), getColumnDefaultValue(field));
            // Every argument is wrapped in single quotes. For string types, getColumnDefaultValue
            // already doubles the quotes, so default abc becomes '''abc''', a literal holding
            // 'abc'.
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
    }

    /**
     * Builds "name TYPE [DEFAULT] [NULL clause]" from the field's type code, length, precision,
     * scale and DB default. It returns "" only when the name is null or empty.
     */
    static String genFieldDesc(IDBField field,boolean notSupportBlobFilter) {
        String fieldDesc = "";
        if(field.getFieldName() == null || field.getFieldName().isEmpty()) {
            return fieldDesc;
        }
        switch (field.getFieldDBType()) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
                fieldDesc = String.format("%s NVARCHAR(%s) NULL", field.getFieldName(), field.getFieldLen());
                break;
            case Types.DECIMAL:
                // Example: precision 23, scale 10 and a blank default give "f DECIMAL(23,10)
                // DEFAULT('0')", so numeric columns always get a default.
                if(StringUtils.isNotBlank(field.getDBDefValue())){
                    fieldDesc  = String.format("%s DECIMAL(%s,%s) DEFAULT('%s')", field.getFieldName(), field.getPrecision(),
                            field.getScale(),field.getDBDefValue());
                }else {
                    fieldDesc  = String.format("%s DECIMAL(%s,%s) DEFAULT('0')", field.getFieldName(), field.getPrecision(),
                            field.getScale());
                }
                break;
            case Types.DATE:
                fieldDesc = String.format("%s DATETIME ", field.getFieldName());
                break;
            case Types.BIGINT:
                if (StringUtils.isNotBlank(field.getDBDefValue())) {
                    // BIGINT columns are NOT NULL whether or not a default is set; a blank default
                    // falls back to '0'.
                    fieldDesc = String.format("%s BIGINT DEFAULT('%s') %s", field.getFieldName(), field.getDBDefValue(), " NOT NULL");
                } else {
                    fieldDesc = String.format("%s BIGINT DEFAULT('0') NOT NULL", field.getFieldName());
                }
                break;
            case Types.BLOB:
                // When BLOB is not supported, the column becomes VARCHAR(2000) instead.
                if(notSupportBlobFilter){
                    fieldDesc = String.format("%s VARCHAR(%s) NULL", field.getFieldName(),LENGTH_CLOB_DM);
                }else {
                    fieldDesc = String.format("%s BLOB NULL", field.getFieldName());
                }
                break;      // 存储blob
            case Types.CHAR:
                fieldDesc = String.format("%s CHAR(1) NULL", field.getFieldName());
                break;
            case Types.NCLOB:
                if(notSupportBlobFilter){
                    fieldDesc = String.format("%s NVARCHAR(%s) NULL", field.getFieldName(),LENGTH_CLOB_DM);
                }else {
                    fieldDesc = String.format("%s NCLOB NULL", field.getFieldName());
                }
                break;     // 存储nclob
            case Types.INTEGER:
                if (StringUtils.isNotBlank(field.getDBDefValue())) {
                    // INT columns get NOT NULL only when a DB default is given. Without one, they
                    // default to '0' but stay nullable.
                    fieldDesc = String.format("%s INT DEFAULT('%s') %s", field.getFieldName(), field.getDBDefValue(), " NOT NULL");
                } else {
                    fieldDesc = String.format("%s INT DEFAULT('0')", field.getFieldName());
                }
                break;
            case Types.SQLXML:
                fieldDesc = String.format("%s XMLTYPE NULL", field.getFieldName());
                break; // 存储xml
            case 2022:
                fieldDesc = String.format("%s GEOGRAPHY", field.getFieldName());
                break;
            // Any type code not listed above, such as Types.TIMESTAMP, becomes an NVARCHAR(50)
            // NULL column.
            default:
                fieldDesc = String.format(NVARCHAR_DEFAULT_SQL, field.getFieldName());
                break;
        }
        return fieldDesc;
    }


    /**
     * Adds a trailing comma so several results can be concatenated into a column list. An empty
     * description yields "" so no stray comma appears.
     */
    static String getCreateTableFieldDesc(IDBField field,boolean notSupportBlobFilter) {
        String fieldDesc = genFieldDesc(field,notSupportBlobFilter);
        StringBuilder sb = new StringBuilder();
        if (fieldDesc.length() > 0)
            sb.append(fieldDesc).append(",");
        return sb.toString();
    }

    /**
     * 判断是否修改列
     */
    private static boolean needAlterColumn(Field<?> field, DbMetadataTable tableSchema) {
        // A field is altered only when the schema holds its column and the field implements
        // IFieldTypeChangeSupport.
        if (tableSchema == null || field == null) {
            return false;
        }
        DbMetadataColumn dbMetadataColumn = tableSchema.getColumns().get(field.getFieldName());
        if (dbMetadataColumn == null) {
            return false;
        } else if (field instanceof IFieldTypeChangeSupport) {
            // 根据字段的flag判断是否修改了字段
            boolean fieldTypeChanged = ((IFieldTypeChangeSupport)field).isFieldTypeChanged();
            // For NoCodeMulRefBillField, a mismatch between the declared type code and the
            // existing column's type counts as a change even when the field's flag is false.
            if (!fieldTypeChanged && (field instanceof NoCodeMulRefBillField )
                    && (field.getFieldDBType() != dbMetadataColumn.getDbType())) {
                fieldTypeChanged = true;
            }
            return fieldTypeChanged;
        } else {
            // Fields without IFieldTypeChangeSupport are never altered, only added.
            return false;
        }
    }

    /**
     * 获取列的类型
     */
    private static String getColumnType(IDBField field,boolean notSupportBlobFilter) {
        // Same type mapping as genFieldDesc but without name, default or null clause. The two
        // switches must stay in step, or an added column and an altered column would get different
        // types.
        String colType = "";
        switch (field.getFieldDBType()) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
                colType = String.format("NVARCHAR(%s)", field.getFieldLen());
                break;
            case Types.DECIMAL:
                colType = String.format("DECIMAL(%s,%s)", field.getPrecision(), field.getScale());
                break;
            case Types.BIGINT:
                colType = "BIGINT";
                break;
            case Types.INTEGER:
                colType = "INT";
                break;
            case Types.BLOB:
                if(notSupportBlobFilter){
                    colType = String.format("VARCHAR(%s)", LENGTH_CLOB_DM);
                }else {
                    colType = "BLOB";
                }
                break;      // 存储blob
            case Types.CHAR:
                colType = "CHAR(1)";
                break;
            case Types.NCLOB:
                if(notSupportBlobFilter){
                    colType = String.format("NVARCHAR(%s)", LENGTH_CLOB_DM);
                }else {
                    colType = "NCLOB";
                }
                break;     // 存储nclob
            case Types.DATE:
                colType = "DATETIME";
                break; // 存储date
            case Types.SQLXML:
                colType = "XMLTYPE";
                break; // 存储xml
            case 2022:
                colType = "GEOGRAPHY";
                break;
            default:
                colType = "NVARCHAR(50)";
                break;
        }
        return colType;
    }

    /**
     * 判断是否为空
     */
    private static String getColumnIsNull(IDBField field) {
        // Always passes NULL to p_AlterColumn, even for BIGINT columns that genFieldDesc creates
        // as NOT NULL.
        String flag = "NULL";
        return flag;
    }

    /**
     * get column modify flag
     */
    private static String getColumnModifyFlag(IDBField field) {
        // "1111" is used when the field does not implement IFieldTypeChangeSupport or when it
        // returns a blank flag.
        String flag = "1111";
        if (field instanceof IFieldTypeChangeSupport) {
            flag = ((IFieldTypeChangeSupport)field).getModifyFlag();
        }
        if (StringUtils.isBlank(flag)) {
            flag = "1111";
        }
        return flag;
    }

    /**
     * get column default value
     */
    private static String getColumnDefaultValue(IDBField field) {
        // Formats the default for embedding in the quoted p_AlterColumn argument. String types get
        // doubled quotes, or the word null when blank. Numeric types fall back to 0. DATE falls
        // back to null.
        String defVal = field.getDBDefValue();
        switch (field.getFieldDBType()) {
            case Types.NVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.NCLOB:
                if ( StringUtils.isNotBlank(defVal)){
                    defVal = "''" + defVal + "''";
                }else{
                    defVal = "null";
                }
                break;
            case Types.DECIMAL:
            case Types.BIGINT:
            case Types.INTEGER:
                if (StringUtils.isBlank(defVal)) {
                    defVal = "0";
                }
                break;
            case Types.DATE:
                if (StringUtils.isBlank(defVal)) {
                    defVal = "null";
                }
                break;
        }
        // Other type codes, such as BLOB or SQLXML, return the raw default unchanged. When that
        // default is null, String.format writes it as the text null.
        return defVal;
    }
}
