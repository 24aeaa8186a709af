/*
 * Builds an Excel import template for one form and returns a download URL. `init` loads the form's
 * entity metadata, and `parse` fills an `ExportWriterFormat` with one entry per field that passes
 * its filters: the column keys, display names, input type, tip text and required flag.
 * `buildTemplate` creates a streaming workbook, and `writeHeader` turns that format into a styled
 * title row with cell comments, plus a second sheet of format examples. `flush` then writes the
 * workbook to a temp file, uploads it through the attachment file service and returns its full
 * URL. Fields that span several columns keep their per-column keys, names and tips in the writer's
 * `flexColumn` maps, which the header writer reads back by field name. The static description
 * helpers resolve per-language column descriptions from either a JSON map or a '#key' text format.
 */
package kd.bos.nocode.restapi.service.impt;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.web.actions.export.ExportSheetStyle;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * Instances hold only the three label strings below, so one helper can build templates for any
 * form; the header and description helpers are public static and take an explicit start offset.
 */
public class ImportTemplateHelper {

	/**
	 * Used for the combo-item failure warning in parse and for the debug line when a description
	 * is not JSON.
	 */
	private static Log log = LogFactory.getLog(ImportTemplateHelper.class);
	// 字段属性
    private static final String INPUT_TYPE_KEY = "InputType";
    private static final String INPUT_FORMAT = "InputFormat";
    /**
     * Key for the list of reference-data properties that parse stores in the property map;
     * writeHeader reads it back under the same literal "ImportProp".
     */
    private static final String INPUT_PROPKEY = "ImportProp";
    private static final String INPUT_PROPNAME = "ImportPropName";
    private static final String INPUT_VALUES = "InputValues";
    /**
     * Tip text stored under this key becomes the cell comment on the field's title cell.
     */
    private static final String INPUT_DESC_KEY = "InputDesc";
    /**
     * Holds the language code for multi-language fields, "largetext" for large text, or the
     * property key list for reference data.
     */
    private static final String INPUT_DATA_KEY = "DataKey";
    /**
     * Value is a map whose "precision" entry is the decimal scale; writeHeader passes it to the
     * decimal column style.
     */
    private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
    /**
     * When this holds an Integer, calcColumnWidth multiplies it by 32 instead of sizing the column
     * from the title text.
     */
    private static final String COLWIDTH_KEY = "ColWidth";
   
    // 列说明及内码显示用的名称
    private String kdName = "名称";
    /**
     * Shown in the reference-data tip when a configured property is not "name".
     */
    private String kdCode = "编码";
    /**
     * Title used for the id column, both in parse and in getDisplayName.
     */
    private String kdId = "内码";
    /**
     * upload shortens longer file names to this many characters, keeping the extension.
     */
    private static final int MAX_FILE_NAME_LENGTH = 50;
    /**
     * Starts the writer at column 0 and fills it through parse; writeHeader only reads what parse
     * recorded, so this must run before any header is written. The column count that parse returns
     * is not kept here.
     */
    public ExportWriterFormat init(String formId) {
        MainEntityType billEntity =  EntityMetadataCache.getDataEntityType(formId);
        ExportWriterFormat writer = new ExportWriterFormat(billEntity.getName(), billEntity.getDisplayName().toString(), 0);
        List<EnabledLang> enableLangs = getEnabledLangs(formId);
        parse(billEntity, writer, enableLangs);
        return writer;
    }
    
    
   /**
    * 生成导入模板文件并返回下载地址
    */
    protected String buildTemplate(String formId) {
    	// init already resolved the entity; it is fetched again because flush needs it for the
    	// upload path.
    	ExportWriterFormat writer = this.init(formId);
    	MainEntityType billEntity =  EntityMetadataCache.getDataEntityType(formId);
        // Keeps at most 5000 rows in memory and spills older rows to temp files, which
        // setCompressTempFiles compresses.
        SXSSFWorkbook wb = new SXSSFWorkbook(5000);
        wb.setCompressTempFiles(true);
        // The title row goes on this first sheet; writeHeader adds the format-description sheet
        // after it, so that sheet comes second in the file.
        SXSSFSheet sheet = wb.createSheet("sheet1");
     // 初始化样式
        ExportSheetStyle styles = new ExportSheetStyle(wb);
        // 写入表头
        this.writeHeader(wb, sheet, styles,writer);
        // The caption in the current locale names the file "<caption>_导入模板.xlsx"; upload may
        // shorten it to 50 characters.
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        String formName = formConfig.getCaption().getLocaleValue();
        return this.flush(wb, billEntity,formName+"_导入模板");

	}
    
    /**
     * Walks the entity's properties, drops the ones that cannot be imported, and records each kept
     * field's property map and columns in the writer. It returns the column index after this
     * entity's columns. For example, starting at 0 with a text field, a reference field that gets
     * the two default columns and a date field, it returns 0+1+2+1 = 4.
     */
    private int parse(DynamicObjectType entityType, ExportWriterFormat writer , List<EnabledLang> enableLangs) {
        int col = writer.col;
        // id and pid are matched case-insensitively and are the only fields that get fixed titles
        // and tips.
        String ID = "id";
        String PID = "pid";
        DataEntityPropertyCollection properties = entityType.getProperties();
        entityType.getName();
        // 遍历当前单据或者分录包含的字段信息
        for(IDataEntityProperty prop : properties) {
            boolean isID = ID.equalsIgnoreCase(prop.getName());
            boolean isPID = PID.equalsIgnoreCase(prop.getName());
            // Long-typed, attachment and localized-value properties are dropped first, as are
            // field handles marked not importable.
            if(prop instanceof LongProp
                       || prop instanceof AttachmentProp
                       || prop instanceof DynamicLocaleProperty
                       || (prop instanceof IFieldHandle && !((IFieldHandle)prop).isImportable())
                       || (prop instanceof FlexProp && !((IFieldHandle)prop).isImportable())
                       || (prop instanceof ItemClassProp && !((IFieldHandle)prop).isImportable())
            ) {
                continue;
            }
            String propName = prop.getName();
            // On entry types, id and pid are prefixed with the owning type's name, so an entry's
            // key column gets a key distinct from the header's own id.
            if((isID|| isPID) && !(entityType instanceof MainEntityType)) {
            	propName = prop.getParent().getName() + "." + propName;
            }
            // 过滤关联分录、名称版本分录、非字段属性及不可导入导出的字段
            if(prop instanceof LinkEntryProp
                       || prop instanceof NameVersionEntryProp
                       || !(prop instanceof IFieldHandle)
                       || (!(isID || isPID) && !((IFieldHandle)prop).isImportable() && !((IFieldHandle)prop).isExportable())
            ) {
                continue;
            }
            // The request language decides which multi-language column comes first and becomes
            // that field's DataKey.
            String currLang = RequestContext.getOrCreate().getLang().name();
            // These lists are created empty here and put into the property map by reference. The
            // reference-data branch below falls back to the default number/name columns when props
            // is empty.
            List<String> props = new ArrayList<>();
            List<String> dataKeyProps = new ArrayList<>();
            List<String> propDisplayNames = new ArrayList<>();
            
            boolean isBasedata = prop instanceof IBasedataField;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            boolean isLargeText = prop instanceof LargeTextProp;
            // Keys written here (propName, DisplayName, InputType, InputDesc, MustInput and
            // others) are the ones writeHeader reads back.
            Map<String, Object> property = new HashMap<>(16);
            property.put("propName", propName);
            LocaleString displayName = null;
            // id and pid get fixed titles; other fields take the display name from whichever of
            // the four property classes matches, and any other type is stored as an empty title.
            if(isID) {
                displayName = new LocaleString(kdId);
            }else if(isPID) {
                displayName = new LocaleString("上级内码");
            }else {
            	if(prop instanceof FieldProp) {
            		displayName = ((FieldProp)prop).getDisplayName();
            	}else if(prop instanceof BasedataProp) {
            		displayName = ((BasedataProp)prop).getDisplayName();
            	}else if(prop instanceof RefBillProp) {
            		displayName = ((RefBillProp)prop).getDisplayName();
            	}else if(prop instanceof MulBasedataProp) {
            		displayName = ((MulBasedataProp)prop).getDisplayName();
            	}
            }
            property.put("DisplayName", displayName == null ? "" : displayName.toString());
            // The first matching branch wins, so large-text and multi-language fields are
            // classified before the generic text and varchar check.
            if(isID) {
                property.put(INPUT_TYPE_KEY, ID);
                property.put(INPUT_DESC_KEY, "内码是匹配单据体或子单据体的唯一标识，用于确定数据的唯一性");
            }else if(isPID) {
                property.put(INPUT_TYPE_KEY, PID);
                property.put(INPUT_DESC_KEY, "上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系");
            }
            else if(isLargeText) { // 大文本字段
                property.put(INPUT_TYPE_KEY, "largetext");
            }else if(isMultiLang) {// 多语言字段
                property.put(INPUT_TYPE_KEY, "multilang"); // 多语言字段
            }else if(prop instanceof TextProp || prop instanceof VarcharProp) {
                property.put(INPUT_TYPE_KEY, "varchar");
                property.put(INPUT_DESC_KEY, "文本");
            }else if(prop instanceof DecimalProp) {
                // Stores the scale as precision; for example, a scale of 2 gives {precision=2},
                // which sets the decimal cell format of the whole column.
                property.put(INPUT_TYPE_KEY, "decimal");// 数字
                Map<String, Object> decimalformat = new HashMap<>();
                decimalformat.put("precision",((DecimalProp)prop).getScale());
                property.put(INPUT_DECIMAL_FORMAT, decimalformat);
                property.put(INPUT_DESC_KEY, "数字");
            }else if(isBasedata) {
                //引用属性
                property.put(INPUT_TYPE_KEY, "basedata");
                // Reference fields get no tip here; their per-column tips are built below in the
                // flexColumnDesc lists.
                property.put(INPUT_PROPKEY, props);
                property.put(INPUT_PROPNAME, propDisplayNames);
            } else if(prop instanceof TimeProp) {
            	property.put(INPUT_TYPE_KEY, "time");
            	property.put(INPUT_DESC_KEY, "时间，示例：12:00:00");
            } else if(prop instanceof DateProp) {
            	property.put(INPUT_TYPE_KEY, "date");
            	property.put(INPUT_DESC_KEY, "日期，示例：2018-05-01");
            }else if(prop instanceof DateTimeProp) {
                property.put(INPUT_TYPE_KEY, "datetime");
                property.put(INPUT_DESC_KEY, "日期时间，示例：2018-05-01 12:00:00");
            }// 枚举
            else if(prop instanceof ComboProp) {
                // Hidden combo items are removed, and each remaining item is encoded as "name #
                // value" (for example, name A and value 1 give "A # 1"). Only multi-select combos
                // get a tip, which lists the item names joined by 、.
                try {
                    List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)prop).getComboItems());
                    Iterator<ValueMapItem> iterator = itemList.iterator();
                    while (iterator.hasNext()) {
                        ValueMapItem next = iterator.next();
                        if (!next.isItemVisible()){
                            iterator.remove();
                        }
                    }
                    String[] items = new String[itemList.size()];
                    String[] itemDesc = new String[itemList.size()];
                    for(int index = 0; index < itemList.size(); index++) {
                        items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
                        itemDesc[index] = itemList.get(index).getName().toString();
                    }

                    property.put(INPUT_TYPE_KEY, items);
                    if(prop instanceof MulComboProp) {
                        property.put("PropType", "MulComboProp");
                        property.put(INPUT_DESC_KEY, "可选项：" + String.join("、", itemDesc) + "，多个选项以‘,’分隔");
                    }
                } catch (Exception e) {
                    // Any failure while reading the items is logged and rethrown as a business
                    // exception naming the field's display name and key.
                    log.warn(e);
                    throw new KDBizException(String.format("获取下拉列表%1$s的选项失败：key=%2$s", prop.getDisplayName(), prop.getName()));
                }
            }
            // For multi-value reference data, each key is prefixed with "fbasedataid." to address
            // the property inside the multi-value row; single-value reference data uses the plain
            // list.
            if(isMultiLang) { // 添加语言类型
                property.put(INPUT_DATA_KEY, currLang);
            }else if(isLargeText) {
                property.put(INPUT_DATA_KEY, "largetext");
            }else if(prop instanceof IBasedataField) {
            	List<String> mulDataKey =null;
            	if(prop instanceof MulBasedataProp) {
            		mulDataKey =new ArrayList<>(props.size());
            		for(String p :props) {
                		mulDataKey.add("fbasedataid."+p);
                	}
            	}
                property.put(INPUT_DATA_KEY, mulDataKey==null? dataKeyProps:mulDataKey);
            }
          //是否必录
            if(prop instanceof FieldProp) {
    			property.put("MustInput", ((FieldProp) prop).isMustInput());
    		}else if(prop instanceof BasedataProp) {
    			property.put("MustInput", ((BasedataProp) prop).isMustInput());
    		}else if(prop instanceof MulBasedataProp) {
            	property.put("MustInput", ((MulBasedataProp) prop).isMustInput());
            }
            //占单元格
            if(!isBasedata && !isMultiLang && !isLargeText) {
                col += 1;
            }else {
                // 处理引用属性的字段显示和备注 名称.编码
                List<String> items = new ArrayList<>();
                List<String> display = new ArrayList<>();
                List<String> desc = new ArrayList<>();
                // Reference columns are named "<field>.<property>" and titled "<field
                // name>.<property name>"; with no configured properties, the number and name
                // columns are used, except for ItemClassProp, which gets no columns.
                if(prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                    // 基础资料处理
                    boolean isMulBasedata = prop instanceof MulBasedataProp;
                    // 如果没有自定义会显示默认名称、编码
                    String basedataColumnKey = propName;
                    String basedataColumnName = prop.getDisplayName().getLocaleValue();
                    // 如果引用字段有配置引用属性
                    if(props.isEmpty()) {
                        // 弹性域类字段不生成默认列，其他引用属性使用默认的名称和编码导入方式
                        if(!(prop instanceof ItemClassProp)){
                            setDefaultBasedataProps(propName, prop, items, display, desc);
                        }
                    }else {
                        // Only the first configured property adds a tip, so writeHeader attaches a
                        // comment to the first split column only.
                        for(String p : props) {
                            items.add(basedataColumnKey + "." + p);
                            if(desc.isEmpty()) {
                            	desc.add(String.format("%s，支持录入%s", isMulBasedata?"多个基础资料用逗号分隔":"基础资料", "name".equals(p)? kdName:kdCode));
                            }
                        }
                        for(int i =0;i<propDisplayNames.size();i++) {
                        	display.add(basedataColumnName+"."+propDisplayNames.get(i));
                        }
                    }

                }else if(isMultiLang) {
                    // Each enabled language gets a column, and the current language is inserted at
                    // index 0. For example, with languages zh_CN, en_US and zh_TW and current
                    // en_US, the keys are f.en_US, f.zh_CN, f.zh_TW.
                    String comment = "文本";
                    // 处理多语言字段 名称.{number} ,当前用户语言排在第一行，其他语言按多语言配置顺序排列
                    for(EnabledLang lang: enableLangs) {
                        if(lang.number.equals(currLang)) {
                            items.add(0, propName + "." + lang.number);
                            display.add(0, getDisplayName(prop) + "." + lang.name);
                            desc.add(0, comment);
                        }else {
                            items.add(propName + "." + lang.number);
                            display.add(getDisplayName(prop) + "." + lang.name);
                            desc.add(comment);
                        }
                    }
                }else if(isLargeText) {
                	// With no configured properties, a large-text field falls back to one column
                	// keyed by the field name, titled by getDisplayName and tipped "文本".
                	for(String p : props) {
                		items.add(p);
                	}
                	for(int i =0;i<propDisplayNames.size();i++) {
                		display.add(propDisplayNames.get(i));
                	}
                	if(items.isEmpty()) {
                		items.add(propName);
                		display.add(getDisplayName(prop));
                		desc.add("文本");
                	}
                }
                
                // The three maps are keyed by propName, the same key added to fields below,
                // because writeHeader looks them up by that name.
                writer.flexColumn.put(propName, items);
                writer.flexColumnDisplay.put(propName, display);
                writer.flexColumnDesc.put(propName, desc);
                col += items.size();
            }
            
            // The order of writer.fields is the left-to-right column order of the title row.
            writer.fields.add(propName);
            writer.properties.put(propName, property);
        }
        return col;
    }

    // 字段展示名称，优先显示名称，其次字段标识
    private String getDisplayName(IDataEntityProperty prop) {
        // Returns an empty title for null, "内码" for an exact lower-case "id", and the key itself
        // when the display name is blank.
        if(prop == null) {
            return "";
        }
        if("id".equals(prop.getName())) {
            return kdId;
        }
        LocaleString displayName = prop.getDisplayName();
        if(StringUtils.isBlank(displayName)) {
            return prop.getName();
        }
        return displayName.toString();
    }
    
    /** 获取企业开通的多语语言，并按表单的多语言导出设置过滤 */
    private List<EnabledLang> getEnabledLangs(String formId) {
        // Returns all enabled languages when the form has no multi-language export setting.
        // Otherwise it always keeps the default language and keeps each other language unless its
        // lower-cased code maps to false; for example, {"en_us": false} drops en_US, and codes
        // absent from the map are kept.
        IInteService service = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
        IExportService exportService = ServiceFactory.getService(IExportService.class);
        Map<String, Boolean> settingOfMultilang = exportService.getSettingOfMultilang(formId);
        if (CollectionUtils.isEmpty(settingOfMultilang)) {
            return multiLangEnabledLang;
        }
        List<EnabledLang> result = new ArrayList<>(multiLangEnabledLang.size());
        for (EnabledLang enabledLang : multiLangEnabledLang) {
            if (enabledLang.getIsDefault()) {
                result.add(enabledLang);
            } else {
                String key = enabledLang.getNumber().toLowerCase();
                // 默认导出所有语言
                if (settingOfMultilang.getOrDefault(key, true)) {
                    result.add(enabledLang);
                }
            }
        }
        return result;
    }
    

    /** 引用属性默认导入编码、名称 */
    private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items,
            List<String> display, List<String> desc) {
            // Adds two columns, number first and then name, each tipped to accept a number or a
            // name. For example, a field "customer" whose reference type uses "number" and "name"
            // gets the keys customer.number and customer.name.
            boolean isMulBasedata = prop instanceof MulBasedataProp;
        	// 基础资料显示名称
			String basedataColumnName = prop.getDisplayName().getLocaleValue();
			// 基础资料编码、名称字段获取
			String bdNumProp = getBasedataNumberProp((IBasedataField)prop);
			// getBasedataNumberProp and getBasedataNameProp cast the referenced type to
			// BasedataEntityType, so the field must reference a reference-data type or the cast
			// fails.
			String bdNameProp = getBasedataNameProp((IBasedataField)prop);
			// 基础资料编码字段展示名称
			String disPlayNumber = basedataColumnName + appendName((IBasedataField)prop, bdNumProp);
			// appendName returns ".<display name>" when the referenced type has that property, and
			// otherwise ".<property key>".
			String disPlayName = basedataColumnName + appendName((IBasedataField)prop, bdNameProp);
			// 处理引用属性的value model.{编码字段}
			items.add(propName + "." + bdNumProp);
			display.add(disPlayNumber);
			desc.add(String.format("%s，支持录入编码", isMulBasedata? "多个关联表单用逗号分隔" : "关联表单"));
			// 处理引用属性名称
			items.add(propName + "." + bdNameProp);
			display.add(disPlayName);
			desc.add(String.format("%s，支持录入名称", isMulBasedata? "多个关联表单用逗号分隔" : "关联表单"));

	}
    
    // 基础资料编码字段名称
	private String getBasedataNumberProp(IBasedataField prop) {
		// Returns the property key that the referenced type declares as its number field.
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		return entityType.getNumberProperty();
	}
	
	// 基础资料引用名称字段名称
	private String getBasedataNameProp(IBasedataField prop) {
		// Returns the property key that the referenced type declares as its name field.
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		return entityType.getNameProperty();
	}
	
	//对基础资料属性添加拓展名称
	private String appendName(IBasedataField prop, String propName) {
		// Looks the property up on the referenced type to get the suffix for the column title.
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		IDataEntityProperty bdProp = entityType.getProperty(propName);
		if (entityType.getProperty(propName) != null) {
			return "."+bdProp.getDisplayName();
		}
		return "."+propName;
	}
	
	
	//写入表头
	private void writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet, ExportSheetStyle styles,ExportWriterFormat format) {
	     // 添加规范格式说明
        SXSSFSheet formatSpecificationSheet = wb.createSheet("格式说明");
        // A window of -1 keeps every row of this small sheet in memory instead of flushing rows to
        // disk.
        formatSpecificationSheet.setRandomAccessWindowSize(-1);
        // The main template starts its columns at 0; the static overload accepts another start for
        // callers that append columns.
        int offset = 0;
        //写入表头
        writeHeader(wb, sheet, null, styles, format, offset);
        //添加格式说明页
        this.buildSheet2(formatSpecificationSheet, wb);
	}


    /** 写单据体字段表头，返回写入后的列偏移 */
    public static  int writeHeader(SXSSFWorkbook wb, SXSSFSheet sheet,SXSSFSheet dropdownSheet, ExportSheetStyle styles,ExportWriterFormat format , int preOffset) {
        // Row 0 is reused if it already exists, so headers written at different offsets share one
        // title row. For each field this sets the column's default style, writes the title cell,
        // sizes the column and attaches the tip. Absolute columns are format.col + offset, and the
        // return value is the offset after the last column written.
        SXSSFRow titleRow = getRow(sheet, 0);// 标题行
        int offset = preOffset;
        String caption = "";
        for(int i = 0; i < format.fields.size(); i++) {
            String fieldName = format.fields.get(i);
            Map<String, Object> property = format.properties.get(fieldName);
            // 是否必录
            boolean mustInput = false;
            Object inputType = null;
            if(property != null) {
                // A missing or non-Boolean MustInput counts as not required.
                mustInput = Boolean.TRUE.equals(property.get("MustInput"));
                inputType = property.get(INPUT_TYPE_KEY);
                // Applies text style to the whole column before any data, so long ids typed into
                // it stay text.
                if("id".equals(inputType)) {  // 对为ID类型的写成单元格为文本类型，防止科学计数法
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                }else if(inputType instanceof JSONArray) {// 下拉选项
                	List<String> items = new ArrayList<>();
                	((JSONArray)inputType).forEach(obj->{
                		// The -1 limit keeps trailing empty parts, and only the text before the
                		// first " # " is taken as the item name.
                		items.add(obj.toString().split(" # ", -1)[0]); // 避免选项本身携带 # 的情况
                    });
                    if(!items.isEmpty() && !"MulComboProp".equals(property.get("PropType"))) { // 单选下拉暂不处理
                    }
                }else if("date".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDateStyle());
                }else if("datetime".equals(inputType)) {
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDatetimeStyle());
                }
                else if("decimal".equals(inputType)) {
                    // The style's decimal places come from the precision map that parse stored for
                    // this field.
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getDecimalStyle(wb, (Map<String, Integer>)property.get(INPUT_DECIMAL_FORMAT)));
                }else if(multipleColumnsField(inputType)) { // 占多列的字段：引用属性、弹性域、多语言、大文本
                    List<String> splitCols = format.flexColumn.get(fieldName);
                    List<String> splitColDisplayNames = format.flexColumnDisplay.get(fieldName);
                    List<String> splitColDesc = format.flexColumnDesc.get(fieldName);
                    if(splitCols != null) {
                    	for(int j = 0;j<splitCols.size();j++) {
							//设置显示名称
							String displayName = dealDisplayName(j,format.getExchangeNameAndMark(),property,splitCols,splitColDisplayNames);
							caption = (j==0 && mustInput ? "*" : "") + displayName;
							// 列样式
							sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
							// 标题样式必录字段标红
							SXSSFCell cell = createCell(wb, titleRow, format.col + offset, j == 0 && mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
							cell.setCellValue(caption);
							// Reference fields with configured properties have one tip for several
							// columns, so later columns are written without a comment.
							if(j < splitColDesc.size()) {
								bindCellTip(sheet, cell, format.col + offset, 0, splitColDesc.get(j)); // 字段备注
							}
							// 列宽设置
							Object colWidth = property.get("ColWidth");
							// Split columns are sized with the field's own ColWidth if set,
							// otherwise from their title.
							int designatedColWidth = colWidth instanceof Integer ? ((Integer) colWidth).intValue() : 0;
							sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption, designatedColWidth));
                    		Object ImportProp = property.get("ImportProp");
                    		boolean isImportPropValid = ImportProp instanceof List && !((List<?>) ImportProp).isEmpty();
                    		if(isImportPropValid) {
                    			@SuppressWarnings("unchecked")
								List<String> importPropList = (List<String>) ImportProp;
                    			if (splitCols.get(j).contains(importPropList.get(0))) {
								}
                    		}
							
							// Each split column advances the offset itself, which is why the loop
							// skips the shared tail below with continue.
							offset++;
						}
                    }
                    // Skips the single-column tail so the offset is not advanced a second time for
                    // this field.
                    continue;
                }else { // 默认单元格为文本类型，防止精度丢失
                    sheet.setDefaultColumnStyle(format.col + offset, styles.getTextStyle());
                }
                // With exchangeNameAndMark set and a description present, the title becomes that
                // field's description in the current language instead of its name.
                String displayName = (String) property.get("DisplayName");
                String propName = property.get("propName") instanceof String ? (String)property.get("propName") : "";
    			if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(property.get("EntityDescription"))) {
    				String descValue = (String) property.get("EntityDescription");
    				displayName = getRealDescByInputType(descValue, property, null, propName);
				}
                caption = (mustInput ? "*" : "") + displayName;
            }

            // 标题样式必录字段标红
            SXSSFCell cell = createCell(wb, titleRow, format.col + offset, mustInput ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
            cell.setCellValue(caption);
            // 列宽按标题长度调整（首列除外）
            if(property != null && (format.col + offset) != 0) {
                Object colWidth = property.get(COLWIDTH_KEY);
                int designatedColWidth = colWidth instanceof Integer ? ((Integer) colWidth).intValue() : 0;
                sheet.setColumnWidth(format.col + offset, calcColumnWidth(caption, designatedColWidth));
            }
            // Only fields whose map holds InputDesc get a comment; combos without one get none.
            if(property != null && property.containsKey(INPUT_DESC_KEY)) {
                String tip = (String) property.getOrDefault(INPUT_DESC_KEY, "");
                bindCellTip(sheet, cell, format.col + offset, 0, tip);
            }
            offset++;
        }
        return offset;
    }
    
    /** 格式说明页面模板展示 */
    private void buildSheet2(SXSSFSheet formatSpecificationSheet, SXSSFWorkbook wb) {
        // Cells are keyed "r<row>_c<col>" for 15 rows by 3 columns; row 0 holds the headers "type,
        // example, note".
        Map<String,String> cellDataMap = new HashMap<>(50);
        cellDataMap.put("r0_c0", "字段类型");
        cellDataMap.put("r0_c1", "规范格式示例");
        cellDataMap.put("r0_c2", "说明");
        cellDataMap.put("r1_c0", "创建日期");
        cellDataMap.put("r1_c1", "目前支持以下格式\n2022-09-16  10:30:15 \n2022-09-16\n2022/09/16  10:30:15\n2022/09/16\n2022年9月16日\n");
        cellDataMap.put("r1_c2", "目前支持以下格式\nyyyy-MM-dd  HH:mm:ss\nyyyy-MM-dd\nyyyy/MM/dd  HH:mm:ss\nyyyy/MM/dd\nyyyy年MM月dd日\n");
        cellDataMap.put("r2_c0", "创建人");
        cellDataMap.put("r2_c1","张三");
        cellDataMap.put("r2_c2","");
        cellDataMap.put("r3_c0", "修改日期");
        cellDataMap.put("r3_c1", "目前支持以下格式\n2022-09-16  10:30:15 \n2022-09-16\n2022/09/16  10:30:15\n2022/09/16\n2022年9月16日\n");
        cellDataMap.put("r3_c2", "目前支持以下格式\nyyyy-MM-dd  HH:mm:ss\nyyyy-MM-dd\nyyyy/MM/dd  HH:mm:ss\nyyyy/MM/dd\nyyyy年MM月dd日\n");
        cellDataMap.put("r4_c0", "修改人");
        cellDataMap.put("r4_c1","张三");
        cellDataMap.put("r4_c2","");
        cellDataMap.put("r5_c0", "表单编号");
        cellDataMap.put("r5_c1","无规范格式要求");
        cellDataMap.put("r5_c2","");
        cellDataMap.put("r6_c0", "表单状态");
        cellDataMap.put("r6_c1", "表单状态示例");
        cellDataMap.put("r6_c2", "");
        cellDataMap.put("r7_c0", "单行文本");
        cellDataMap.put("r7_c1" ,"单行示例文本");
        cellDataMap.put("r7_c2","");
        cellDataMap.put("r8_c0", "多行文本");
        cellDataMap.put("r8_c1" ,"多行示例文本\n多行示例文本\n");
        cellDataMap.put("r8_c2","");
        cellDataMap.put("r9_c0", "选项（单选）");
        cellDataMap.put("r9_c1","示例选项A");
        cellDataMap.put("r9_c2","");
        cellDataMap.put("r10_c0", "选项（多选）");
        cellDataMap.put("r10_c1","示例选项A, 示例选项B");
        cellDataMap.put("r10_c2","不同选项之间使用英文字符 ＂\\n＂隔开");
        cellDataMap.put("r11_c0", "数字");
        cellDataMap.put("r11_c1","12345.12");
        cellDataMap.put("r11_c2","");
        cellDataMap.put("r12_c0", "日期");
        cellDataMap.put("r12_c1", "目前支持以下格式\n2022-09-16  10:30:15 \n2022-09-16\n2022/09/16  10:30:15\n2022/09/16\n2022年9月16日\n");
        cellDataMap.put("r12_c2", "目前支持以下格式\nyyyy-MM-dd  HH:mm:ss\nyyyy-MM-dd\nyyyy/MM/dd  HH:mm:ss\nyyyy/MM/dd\nyyyy年MM月dd日\n");
        cellDataMap.put("r13_c0", "日期范围（开始）");
        cellDataMap.put("r13_c1", "目前支持以下格式\n2022-09-16  10:30:15 \n2022-09-16\n2022/09/16  10:30:15\n2022/09/16\n2022年9月16日\n");
        cellDataMap.put("r13_c2", "目前支持以下格式\nyyyy-MM-dd  HH:mm:ss\nyyyy-MM-dd\nyyyy/MM/dd  HH:mm:ss\nyyyy/MM/dd\nyyyy年MM月dd日\n");
        cellDataMap.put("r14_c0", "日期范围（结束）");
        cellDataMap.put("r14_c1", "目前支持以下格式\n2022-09-16  10:30:15 \n2022-09-16\n2022/09/16  10:30:15\n2022/09/16\n2022年9月16日\n");
        cellDataMap.put("r14_c2", "目前支持以下格式\nyyyy-MM-dd  HH:mm:ss\nyyyy-MM-dd\nyyyy/MM/dd  HH:mm:ss\nyyyy/MM/dd\nyyyy年MM月dd日\n");
        // The loop bounds must match the keys above, r0..r14 and c0..c2, so every cell is looked
        // up.
        for(int i=0;i<15;i++) {
            SXSSFRow curRow = formatSpecificationSheet.createRow(i);
            for(int j =0;j<3;j++) {
                String cellValue = cellDataMap.get(("r"+i+"_c"+j));
                SXSSFCell curRowCell = curRow.createCell(j);
                curRowCell.setCellValue(cellValue);
                // Each cell gets its own new wrap-text style, so the multi-line examples show on
                // several lines; that is 45 styles for this sheet.
                CellStyle cellStyle = wb.createCellStyle();
                cellStyle.setWrapText(true);
                curRowCell.setCellStyle(cellStyle);

            }
        }
        // Widths are in 1/256 of a character: 22, 30 and 40 characters.
        formatSpecificationSheet.setColumnWidth(0, 256*22);
        formatSpecificationSheet.setColumnWidth(1, 256*30);
        formatSpecificationSheet.setColumnWidth(2, 256*40);
    }
	// 行内容获取
	public static SXSSFRow getRow(SXSSFSheet sheet,int r) {
		// Reuses an existing row because creating a row again at the same index would replace the
		// cells already in it.
		SXSSFRow row = sheet.getRow(r);
		if (row == null) {
			row = sheet.createRow(r);
		}
		return row;
	}
	private static SXSSFCell createCell(SXSSFWorkbook wb,SXSSFRow row, int column, CellStyle style) {
		// Creates the cell and applies the given style in one step.
		SXSSFCell cell = row.createCell(column);
		cell.setCellStyle(style);
		return cell;
	}

    /**
     * These input types are written as several split columns taken from the flexColumn maps.
     */
    private static Boolean multipleColumnsField(Object inputType) {
        return "basedata".equals(inputType) || "flex".equals(inputType) || "multilang".equals(inputType) || "largetext".equals(inputType);
    }
    
    /**
     * Strips everything up to the first dot: "customer.number" becomes "number" and "a.b.c"
     * becomes "b.c"; keys without a dot are kept as they are.
     */
    private static List<String> getPropList(List<String> splitCols){
    	List<String> propList = new ArrayList<>(splitCols.size());
	    for(String splitCol : splitCols) {
	    	if(splitCol.contains(".")) {
	    		splitCol = splitCol.substring(splitCol.indexOf(".")+1);
	    	}
	    	propList.add(splitCol);
	    }
	    return propList;
    }
    
  //设置显示名称
	public static String dealDisplayName(int j,Boolean exchangeNameAndMark,Map<String, Object> property, List<String> splitCols,List<String> splitColDisplayNames) {
		// Returns the split column's display name unless exchangeNameAndMark is set and the
		// current language has a non-blank description for this column. In that case the old name
		// is saved as splitColumnName and the description becomes the title. For example, with
		// keys [customer.number, customer.name] and description "#number编码说明#name名称说明", column 0
		// is titled "编码说明".
		String inputType = (String) property.get("InputType");
		String displayName = splitColDisplayNames.get(j);
		String description = (String) property.get("EntityDescription");
		String columnNumber = splitCols.get(j);
		List<String> propList = getPropList(splitCols);
		// The mapping is keyed by language code, so this must match the codes used in the
		// description.
		String  curLangKey = Lang.get().toString();
		Map<String,Map<String,String>> langPropDesMapping = getLangPropDesMapping(description,propList);
		Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
		if (propDesMapping == null) {
			return displayName;
		}
		// A suffix from the original name is appended only when the mapping for this language
		// holds no entries.
		boolean containSpecilKey = propDesMapping.size() > 0;
		if (columnNumber.contains(".")) {
			columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
		}
		String curLangDes = propDesMapping.get(columnNumber);
		// Flex and large-text fields use the first description found, whatever the column key.
		boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);
		if (isFlexOrLargetext) {
			Optional<String> firstValue = propDesMapping.values().stream().findFirst();
			curLangDes = firstValue.orElse(curLangDes);
		}
		if (exchangeNameAndMark && StringUtils.isNotBlank(curLangDes)) {
			property.put("splitColumnName", displayName);
			String suffix = !containSpecilKey && displayName.contains(".")
					? displayName.substring(displayName.indexOf(".")) : "";
			displayName = curLangDes + suffix;
		}
		return displayName;
	}
	//根据字符串信息和字段键列表获取多语言和字段的描述映射
	public static Map<String, Map<String, String>> getLangPropDesMapping(String des, List<String> keyList) {
		// A description that parses as a JSON object is returned as the language-to-property map
		// without checking its inner types; anything else falls back to the '#key' text format.
		Map<String, Map<String, String>> langPropDesMapping = null;
		boolean newFormatJsonString = false;
		try {
			langPropDesMapping = SerializationUtils.fromJsonString(des, Map.class);
			newFormatJsonString = true;
		} catch (Exception formatException) {
			log.debug("format des to langPropDesMapping fail , source des is " + des);
		}
		if (newFormatJsonString) {
			return langPropDesMapping;
		}
		langPropDesMapping = getLangPropDesMappingFormOldFormat(des, keyList);
		return langPropDesMapping;
	}
	  /** 按旧格式描述生成各语言下字段与描述的映射关系 */
	private static Map<String, Map<String, String>> getLangPropDesMappingFormOldFormat(String des, List<String> keyList) {
		// Every enabled language gets the same property map, because the '#key' text format
		// carries no language markers; each map is computed separately.
		List<String> enabledLangList = getEnabledLangList();
		Map<String, Map<String, String>> langPropDesMapping = new LinkedHashMap<>(enabledLangList.size());
		for (String langNumber : enabledLangList) {
			Map<String, String> propDesMapping = getKeyDesMapping(des, keyList);
			langPropDesMapping.put(langNumber, propDesMapping);
		}
		return langPropDesMapping;
	}
	//获取启用的多语言
	private static List<String> getEnabledLangList() {
		// Returns the enabled language codes in service order, which is also the key order of the
		// LinkedHashMap above.
		List<EnabledLang> enabledLang = InteServiceHelper.getMultiLangEnabledLang();
		List<String> langList = new ArrayList<>(enabledLang.size());
		for (EnabledLang lang : enabledLang) {
			langList.add(lang.getNumber());
		}
		return langList;
	}

	//获取每一字段在描述中的索引位置，生成字段和字段描述的映射关系
	private static Map<String, String> getKeyDesMapping(String des, List<String> keyList) {
		// A null description is treated as empty, which maps every key to an empty string.
		if (des == null) {
			des = "";
		}
		Map<String, String> keyDesMapping = new LinkedHashMap<>(keyList.size());
		Map<String, Integer> keyIndexMapping = new HashMap<>(keyList.size());
		// Records where the first "#<key>" marker of each key occurs in the description.
		for (String key : keyList) {
			String langKey = "#" + key;
			if (des.contains(langKey)) {
				keyIndexMapping.put(langKey, des.indexOf(langKey));
			}
		}
		// With no markers, every key maps to the whole description text.
		if (keyIndexMapping.size() == 0 || des.equals("")) {
			for (String key : keyList) {
				keyDesMapping.put(key, des);
			}
			return keyDesMapping;
		}
		// Each description runs from the end of its marker to the start of the next marker, and
		// the last one runs to the end. For example, "#number编码#name名称" gives number→"编码" (from 7
		// to 9) and name→"名称" (from 14 to the end).
		List<Map.Entry<String, Integer>> langKeyIndexMappingList = sortMap(keyIndexMapping);
		for (int i = 0; i < langKeyIndexMappingList.size(); i++) {
			Map.Entry<String, Integer> curEntry = langKeyIndexMappingList.get(i);
			String curLangNumberKey = curEntry.getKey();
			// 最后元素
			if (i == langKeyIndexMappingList.size() - 1) {
				String curLangDes = des.substring(curEntry.getValue() + curLangNumberKey.length());
				keyDesMapping.put(curEntry.getKey().substring(1), curLangDes);// 去掉 key 前的 #
				break;
			}
			Map.Entry<String, Integer> nextEntry = langKeyIndexMappingList.get(i + 1);
			String curLangDes = des.substring(curEntry.getValue() + curLangNumberKey.length(), nextEntry.getValue());
			keyDesMapping.put(curEntry.getKey().substring(1), curLangDes);// 去掉 key 前的 #
		}
		return keyDesMapping;
	}

	//按索引位置对map进行排序
	private static List<Map.Entry<String, Integer>> sortMap(Map<String, Integer> langKeyIndexMapping) {
		// Sorts the markers in ascending order of their position in the description.
		List<Map.Entry<String, Integer>> entryList = new ArrayList<>(langKeyIndexMapping.entrySet());
		Collections.sort(entryList, Comparator.comparingInt(Map.Entry::getValue));
		return entryList;
	}
    //添加单元格操作提示信息
    private static void bindCellTip(SXSSFSheet sheet, SXSSFCell cell, int colSeq, int rowSeq, String tip) {
        // Blank tips add no comment box.
        if(StringUtils.isBlank(tip)) {
            return;
        }
        // The anchor spans from the cell's column to two columns to the right and from its row to
        // three rows down, which sets the size of the comment box.
        SXSSFDrawing p = sheet.createDrawingPatriarch();
        Comment comment = p.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) colSeq
                , rowSeq, (short) colSeq + 2, rowSeq + 3));
        comment.setString(new XSSFRichTextString(tip));
        cell.setCellComment(comment);
    }
    //设置列宽
    private static int calcColumnWidth(String caption, int designatedColWidth) {
        // A configured width of w gives w*32 units. Otherwise the width is 256*(GBK byte length +
        // 8), capped at 200 characters. For example, "*客户.编码" is 10 GBK bytes, so the width is
        // 256*18 = 4608.
        if(designatedColWidth > 0) {
            return designatedColWidth * 32;
        }
        int colWidth = 0;
        // GBK counts each Chinese character as two bytes, about its on-screen width; the UTF-8
        // fallback counts three bytes, so columns come out wider.
        try {
            // 对中文格式按照GBK编码计算，否则影响到宽度处理
            colWidth = 256 * (caption.getBytes("GBK").length + 8);
        }catch(UnsupportedEncodingException e) {
            // 如果GBK编码不存在按照UTF-8的处理
            colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
        }
        // 列宽最多200个字符
        return Math.min(colWidth, 256 * 200);
    }
    //写入字段说明行
    private static void writeComment(SXSSFWorkbook wb, SXSSFRow commentRow, ExportWriterFormat format,
            ExportSheetStyle styles, Map<String, Object> property, String columnNumber, List<String> propList,
            int offset) {
        // Writes the description row: column 0 gets the combined tips block, and other columns get
        // the field's description in the current language. When exchangeNameAndMark is set and a
        // description exists, the title already shows the description, so this row shows the field
        // name instead.
        String entityDesc = (String) property.get("EntityDescription");
        entityDesc = getRealDescByInputType(entityDesc, property, propList, columnNumber);
        if (format.getExchangeNameAndMark() && StringUtils.isNotBlank(entityDesc)) {
            entityDesc = StringUtils.isNotBlank(property.get("splitColumnName"))
                    ? (String) property.get("splitColumnName") : (String) property.get("DisplayName");
        }
        // 首列写入整体填写提示
        if (format.col + offset == 0) {
            StringBuilder tips = buildTips(format, commentRow, entityDesc, property);
            CellStyle textHighLightStyle = styles.getTextHighLightStyle();
            textHighLightStyle.setVerticalAlignment(VerticalAlignment.TOP);
            textHighLightStyle.setWrapText(true);
            createCell(wb, commentRow, 0, textHighLightStyle).setCellValue(tips.toString());
            return;
        }
        if (StringUtils.isNotBlank(entityDesc)) {
            createCell(wb, commentRow, format.col + offset, styles.getTextStyle()).setCellValue(entityDesc);
        }
    }
    //按输入类型获取当前语言下字段的描述
    public static String getRealDescByInputType(String entityDesc, Map<String, Object> property, List<String> propList,
            String columnNumber) {
        // Strips the key up to its first dot and uses it alone as the key list when propList is
        // empty. Returns "" when the current language has no mapping, and null when the mapping
        // lacks this column; flex and large-text fields take the first description instead.
        if (columnNumber.contains(".")) {
            columnNumber = columnNumber.substring(columnNumber.indexOf(".") + 1);
        }
        Object inputType = property.get(INPUT_TYPE_KEY);
        String curLangKey = Lang.get().toString();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(propList)) {
            propList = new ArrayList<>(1);
            propList.add(columnNumber);
        }
        Map<String, Map<String, String>> langPropDesMapping = getLangPropDesMapping(entityDesc, propList);
        Map<String, String> propDesMapping = langPropDesMapping.get(curLangKey);
        if (propDesMapping == null) {
            return "";
        }
        entityDesc = propDesMapping.get(columnNumber);
        boolean isFlexOrLargetext = "flex".equals(inputType) || "largetext".equals(inputType);
        if (isFlexOrLargetext) {
            Optional<String> firstValue = propDesMapping.values().stream().findFirst();
            entityDesc = firstValue.orElse(entityDesc);
        }
        return entityDesc;
    }
    //生成首列提示信息，并按提示行数和最长提示调整行高、列宽
    private static StringBuilder buildTips(ExportWriterFormat format, SXSSFRow commentRow, String entityDesc,
            Map<String, Object> property) {
        // Collects two fixed lines, one marker line per enabled writer flag, and a separator plus
        // the description when one is given. The row height is set from the line count and column
        // 0's width from the longest line.
        StringBuilder strb = new StringBuilder();
        List<String> tips = new ArrayList<>(8);
        tips.add("1、请将鼠标移到灰色标题行查看字段录入要求");
        tips.add("2、红色带星号（*）的字段为必录字段");
        if (format.getEnableSetNull()) {
            tips.add("#SetNULL（启用单元格输入NULL清空字段）");
        }
        if (format.getSplitSubEntries()) {
            tips.add("#SplitSubEntries");
        }
        if (format.getForUpdateMultiLangFields()) {
            tips.add("#ForUpdateMultiLangFields");
        }
        if (StringUtils.isNotBlank(entityDesc)) {
            tips.add("-----------");
            tips.add(entityDesc);
        }
        int radit = addTips(strb, tips);
        // Picks the line with the most characters; the comparator never returns 0, and the width
        // is then computed from that line's byte length.
        Optional<String> maxLengthStr = tips.stream().max((o1, o2) -> {
            if (o1.length() > o2.length()) {
                return 1;
            }
            return -1;
        });
        // The row is one default row height per line; for example, the two fixed lines plus a
        // separator and a description give 4 times the default height.
        commentRow.setHeightInPoints(radit * commentRow.getSheet().getDefaultRowHeightInPoints());
        Object colWidth = property.get(COLWIDTH_KEY);
        int designatedColWidth = colWidth instanceof Integer ? ((Integer) colWidth).intValue() : 0;
        commentRow.getSheet().setColumnWidth(0, calcColumnWidth(maxLengthStr.orElse(""), designatedColWidth));
        return strb;
    }
    //按行拼接提示信息，返回行数
    private static int addTips(StringBuilder strb, List<String> tips) {
        // Joins the lines with CRLF and deletes the trailing separator. The list must not be
        // empty, which the two fixed lines in buildTips guarantee.
        for (String tip : tips) {
            strb.append(tip).append("\r\n");
        }
        strb.delete(strb.length() - "\r\n".length(), strb.length());
        return tips.size();
    }
    //以文件形式返回导入模板
    public String flush(SXSSFWorkbook wb, MainEntityType listEntityType,
            String fileName) {
        // Writes the workbook to a temp .xlsx file, reopens the file as input for upload, and
        // returns the URL. The finally block closes both streams and deletes the temp file on
        // success or failure, and IOExceptions are rethrown unchecked.
        OutputStream fos = null;
        FileInputStream fis = null;
        File temp = null;
        try {
            temp = File.createTempFile(UUID.randomUUID().toString(), ".xlsx");
            fos = new FileOutputStream(temp);
            wb.write(fos);
            // dispose removes the workbook's own spilled row files; it must come after write
            // because the workbook cannot be written afterward.
            wb.dispose();
            fis = new FileInputStream(temp);
            String url = upload(listEntityType,fileName + ".xlsx", fis);
            return url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                FileSecurityUtil.safeClose(fos);
            }
            if (fis != null) {
                FileSecurityUtil.safeClose(fis);
            }
            if (temp != null) {
                FileSecurityUtil.safeDeleteFile(temp);
            }
        }
    }
    //文件服务
    public String upload(MainEntityType listEntityType, String fileName, InputStream in) {
        // A name longer than 50 characters is cut before its last dot and the extension is kept.
        // For example, a 60-character "x.xlsx" keeps its first 45 characters plus ".xlsx". The
        // name needs a dot, which flush always supplies.
        FileService service = FileServiceFactory.getAttachmentFileService();
        RequestContext ctx = RequestContext.getOrCreate();
        // 截取不超限制长度的文件名
        if(fileName.length() > MAX_FILE_NAME_LENGTH) {
            int trimLength = fileName.length() - MAX_FILE_NAME_LENGTH;
            int suffixIndex = fileName.lastIndexOf('.');
            String suffix = fileName.substring(suffixIndex);
            fileName =fileName.substring(0, fileName.length() - trimLength - suffix.length()) + suffix;
        }
        // The tag is the entity name plus a short UUID, so repeated templates for the same form
        // get separate storage paths.
        String path = this.getExportFileName(ctx.getAccountId(), listEntityType.getAppId(), listEntityType.getName() + Uuid8.generateShortUuid(), fileName);
        String url = service.upload(new FileItem(fileName, path, in));
        // The service returns a storage path, which is turned into a full attachment URL for
        // download.
        return UrlService.getAttachmentFullUrl(url);
    }
    private String getExportFileName(String accountId, String appId, String tag, String filename) {
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return String.format("/%s/%s/%s/%s/%s", accountId, dateStr, appId, tag, filename);
    }


}
