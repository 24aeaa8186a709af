/*
 * Turns a text filter expression into a QFilter for the ORM query layer. Parse runs the ANTLR
 * lexer and parser over the string and hands the tree to a new FilterVisitor. visitExp walks
 * parenthesised groups and AND/OR pairs, and sends each comparison through newFilterAlternative to
 * a parser strategy chosen by the property's type. newFilter holds the rules for each operator: it
 * unquotes and converts values, splits in/not in lists, builds the like variants, handles
 * inequality and empty checks, and turns dates into whole-day ranges. Property lookup and value
 * conversion read the entity type from the thread-local mainEntityType, which getConvertValue uses
 * without a null check, so it must be set on the calling thread first.
 */
package kd.bos.nocode.restapi.service.query.g;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeMulComboProp;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.property.INoCodeRefBillProp;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.handle.PropertyHandle;
import kd.bos.nocode.restapi.handle.PropertyHandleFactory;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategy;
import kd.bos.nocode.restapi.service.query.g.parserstrategy.PropParserStrategyFactory;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.utils.DbTypeConverter;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStream;

public class FilterVisitor extends GBaseVisitor<QFilter> {
	/**
	 * Each thread sees its own entity type here, so visitors running on different threads do not
	 * interfere. A value stays set on a thread until it is replaced or removed.
	 */
	public static final ThreadLocal<MainEntityType> mainEntityType = new ThreadLocal<>();

	private static Log log = LogFactory.getLog(FilterVisitor.class);

	// 操作符映射
	public static final HashMap<String, String> operators = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;

		{
			// Keys are the two-letter operator codes used in expressions, and newFilter
			// upper-cases the code before the lookup. CS and BG both map to like: newFilter turns
			// CS into a plain like and BG into a prefix match.
			put("EQ", "=");
			put("NQ", "!=");
			put("BT", ">");
			put("LT", "<");
			put("BQ", ">=");
			put("LQ", "<=");
			put("IN", "in");
			put("NI", "not in");
			put("CS", "like");
			put("BG", "like");
			put("NC", "not like");
		}
	};

	List<QFilter> filters = new ArrayList<QFilter>();

	/**
	 * Copies the collected filters into a new array of exactly the list's size.
	 */
	public QFilter[] getFilters() {
		QFilter[] items = new QFilter[filters.size()];
		return filters.toArray(items);
	}

	/**
	 * 字段名. comp_operator 数字|日期字符串|字符串 逻辑运算符 可以递归.
	 */

	public static QFilter Parse(String exp) {
		CharStream stream = new ANTLRInputStream(exp);
		GLexer lexer = new GLexer(stream);
		TokenStream tokens = new CommonTokenStream(lexer);
		GParser parser = new GParser(tokens);
		// The parse tree must be built because the visitor walks it after parsing.
		parser.setBuildParseTree(true);
		GParser.ParseContext ctx = parser.parse();
		// Each call creates its own visitor, so compare_filters never carries entries from one
		// parse into the next.
		return new FilterVisitor().visitFilterExp(ctx.filterExp());
	}

	@Override
	public QFilter visitExp(GParser.ExpContext ctx) {
		GParser.Compare_expContext cctx = ctx.compare_exp();
		GParser.Logic_operatorContext lctx = ctx.logic_operator();
		// The three grammar shapes are told apart by which child is present: a comparison, two
		// sub-expressions joined by a logic operator, or a parenthesised group. Anything else
		// throws.
		if (cctx != null) {
			return visitCompare(cctx);
		} else if (lctx != null) {
			QFilter left = visitExp(ctx.exp(0));
			QFilter right = visitExp(ctx.exp(1));
			// Any logic operator other than AND is treated as OR.
			if (lctx.AND() != null) {
				return left.and(right);
			} else {
				return left.or(right);
			}
		} else if ("(".equals(ctx.getChild(0).getText())) {
			return visitExp(ctx.exp(0));
		} else {
			throw new RuntimeException("not supported");
		}
	}

	List<QFilter> compare_filters = new ArrayList<QFilter>();

	private QFilter visitCompare(GParser.Compare_expContext ctx) {
		// These are the raw token texts, so quotes around the value are still present and are
		// stripped later.
		final String fn = ctx.fieldName().getText();
		final String compare = ctx.compare_operator().getText();
		final String value = ctx.value_exp().getText();
		return newFilterAlternative(fn, compare, value);
	}

	private QFilter newFilterAlternative(String field, String op, String value) {
		IDataEntityProperty property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
		// Attachment fields are compared on the name of their attached base data, so "att" becomes
		// "att.fbasedataid.name" and the property is looked up again on that path. The contains
		// check stops the suffix being added twice.
		if (property instanceof NoCodeAttachmentProp && !field.contains(".fbasedataid.name")) {
			field = field + ".fbasedataid.name";
			property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);
		}
		PropParserStrategy filterParserStrategy = PropParserStrategyFactory.getByProp(property);
		return filterParserStrategy.parse(property, field, op, value);
	}

	QFilter newFilter(String field, String op, String value) {
		// The two-letter code becomes the operator QFilter understands, for example "bq" becomes
		// ">=".
		String fop = operators.get(op.toUpperCase());
		value = replaceQuotes(value);
		// This default filter uses the unconverted string and is returned when no branch below
		// replaces it.
		QFilter qFilter = new QFilter(field, fop, value, false);

		IDataEntityProperty property = NcEntityTypeUtil.findProperty(mainEntityType.get(), field);

		// For "not contains" with a non-blank value, reference fields match on display names.
		// Other fields become "not like the converted value, or null", so rows with no value also
		// match.
		if ("NC".equalsIgnoreCase(op) && StringUtils.isNotBlank(value)) {
			if (property instanceof INoCodeRefBillProp) {
				return buildRefBillPropNcFilter(property, field, op, value);
			} else {
				Object convertResult = getConvertValue(field, value);
				if (convertResult != null) {
					log.info(String.format("FilterVisitor FilterValueConvert3 fop: %s value: %s convertResult: %s convertType: %s",
							fop, value, convertResult, convertResult.getClass().toString()));
					// escapeWildcard makes % and _ typed in the value match literally.
					return QFilter.notLike(field, StringUtil.escapeWildcard(String.valueOf(convertResult))).or(QFilter.isNull(field));
				}
			}
		}

		if ("in".equals(fop) || "not in".equals(fop)) {
			if (mainEntityType.get() != null && property instanceof DateTimeProp) {
				throw new KDException(new ErrorCode("opnotsupport",
						String.format("field:%s type:datetime not support op:%s invoke", property.getName(), op)),
						new Object[0]);
			} else {
				String[] splitObjs = null;
				// A bracketed list keeps trailing empty items because of the -1 limit, while a
				// bare list drops them: "(1,2,)" gives 1, 2 and "", but "1,2," gives only 1 and 2.
				if (value.startsWith("(") && value.endsWith(")")) {
					splitObjs = value.substring(1, value.lastIndexOf(")")).split(",", -1);
				} else {
					splitObjs = value.split(",");
				}
				Object[] convertObjs = new Object[splitObjs.length];
				for (int i = 0; i < splitObjs.length; i++) {
					String objStr = splitObjs[i];
					// With an entity type set, each item is converted for the field's property.
					// Without one, only digit-only items go through DbTypeConverter and the rest
					// stay strings.
					if (mainEntityType.get() != null) {
						convertObjs[i] = getConvertValue(field, objStr);
						log.info(String.format("FilterVisitor FilterValueConvert1 fop: %s value: %s convertResult: %s convertType: %s",
								fop, value, convertObjs[i], convertObjs[i] == null ? "null" : convertObjs[i].getClass().toString()));
					} else {
						if (StringUtils.isNumeric(objStr)) {
							convertObjs[i] = DbTypeConverter.safeConvert(6, objStr);
						} else {
							convertObjs[i] = objStr;
						}
					}
				}
				qFilter = new QFilter(field, fop, convertObjs, false);
				// Multi-select combo fields are filtered by record id instead of by column value;
				// see buildMulComboPropFilter.
				if (property instanceof NoCodeMulComboProp) {
					qFilter = buildMulComboPropFilter((NoCodeMulComboProp) property, field, fop, convertObjs);
				}
				// For not in, rows whose field is empty or missing are meant to match as well.
				if ("not in".equalsIgnoreCase(fop)) {
					qFilter.or(QFilter.emptyOrNotExists(field));
				}
			}
		} else if (fop.contains("like")) {
			// All like variants convert and then escape the value. CS and NC use plain like and
			// not like, and BG adds a trailing % through appendSuffixWildcard.
			Object convertResult = getConvertValue(field, value);
			String valueStr = String.valueOf(convertResult);
			valueStr = StringUtil.escapeWildcard(valueStr);
			if ("CS".equalsIgnoreCase(op)) {
				qFilter = QFilter.like(field, valueStr);
			} else if ("NC".equalsIgnoreCase(op)) {
				qFilter = QFilter.notLike(field, valueStr);
			} else if ("BG".equalsIgnoreCase(op)) {
				qFilter = new QFilter(field, "like", appendSuffixWildcard(valueStr));
			}
		} else if ("!=".equalsIgnoreCase(fop)) {
			// Not-equal to an empty value means "has a value". Otherwise null rows are ORed in,
			// because a plain != would not match them.
			if (StringUtils.isEmpty(value)) {
				return QFilter.isNotNull(field);
			} else {
				Object v = getConvertValue(field, value);
				return new QFilter(field, "!=", v).or(QFilter.isNull(field));
			}
		} else if ("!=".equalsIgnoreCase(fop) && ((property instanceof RefBillProp)) && StringUtils.isEmpty(value)) {
			return QFilter.isNotNull(field).and(QFilter.exists(field));
		} else if (mainEntityType.get() != null) {
			// EQ with a blank or literal "null" value means "no value": decimal fields test for
			// null, and other fields test empty or not existing.
			if (("null".equalsIgnoreCase(value) || StringUtils.isBlank(value)) && "EQ".equalsIgnoreCase(op)) {
				if (property instanceof DecimalProp) {
					return QFilter.isNull(field);
				} else if (field.contains(".")) {
					return QFilter.emptyOrNotExists(field);
				} else {
					return QFilter.emptyOrNotExists(field);
				}

			} else if (("null".equalsIgnoreCase(value) || StringUtils.isBlank(value)) && "NQ".equalsIgnoreCase(op)) {
				// For NQ on a dotted path, every prefix of the path must exist; see buildExists.
				if (field.contains(".")) {
					return buildExists(field);
				} else {
					return QFilter.exists(field);
				}
			} else if (property instanceof DateTimeProp && isComparisonOp(op)) {
				return getDateFilter(field, value, op, property);
			} else {
				Object convertResult = getConvertValue(field, value);
				// If conversion yields null, the default string filter from above is kept.
				if (convertResult != null) {
					log.info(String.format("FilterVisitor FilterValueConvert3 fop: %s value: %s convertResult: %s convertType: %s",
							fop, value, convertResult, convertResult.getClass().toString()));
					qFilter = new QFilter(field, fop, convertResult, false);
				}
			}
		}
		return qFilter;
	}

	private QFilter buildMulComboPropFilter(NoCodeMulComboProp property, String field, String fop,
											Object[] values) {
		// Reads id and the field from every row of the entity. A stored comma list is kept only if
		// all of its items are among the requested values: with requested {a,b,c}, "a,b" is kept,
		// "a,d" is dropped and empty values are skipped.
		Set<Object> valueSet = Sets.newHashSet(values);
		List<Long> ids = new ArrayList<>(50);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("buildMulComboPropFilter",
				mainEntityType.get().getName(), "id," + field, null, "id")) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String dbValueStr = row.getString(field);
				if (StringUtils.isEmpty(dbValueStr)) {
					continue;
				}
				Set<String> dbValueSet = Sets.newHashSet(Splitter.on(",").split(dbValueStr));
				if (valueSet.containsAll(dbValueSet)) {
					ids.add(row.getLong("id"));
				}
			}
		}
		// The original in or not in operator is then applied to the collected ids.
		return new QFilter("id", fop, ids);
	}

	private QFilter buildRefBillPropNcFilter(IDataEntityProperty property, String field, String op, String value) {
		INoCodeRefBillProp fieldProp = (INoCodeRefBillProp) property;
		// Loads every record of the referenced entity with its main display property and formats
		// that property through a PropertyHandle. It collects the ids whose display text contains
		// the value or whose id equals it, ignoring case.
		String mainPropKey = fieldProp.getMainDisplayProperty();
		MainEntityType refBillType = EntityMetadataCache
				.getDataEntityType(fieldProp.getBillEntityNumber());
		IDataEntityProperty mainProp = NcEntityTypeUtil.findProperty(refBillType, mainPropKey);
		List<String> ids = new ArrayList<>(50);
		DynamicObject[] refObjs = BusinessDataServiceHelper.load(refBillType.getName(), "id," + mainPropKey, null,
				"id");
		for (DynamicObject refObj : refObjs) {
			PropertyHandle propertyHandle = PropertyHandleFactory.getPropertyHandle("$", mainProp);
			String name = propertyHandle.formatStringValue(refObj);
			if (name.contains(value)) {
				ids.add(refObj.getString("id"));
			} else if (refObj.get("id").toString().equalsIgnoreCase(value)) {
				ids.add(refObj.getString("id"));
			}
			// When the value is "0" and at least one record was loaded, the method returns an
			// exists filter after the first record.
			if ("0".equalsIgnoreCase(value)) {
				return QFilter.exists(field);
			}
		}

		if (property instanceof NoCodeMulRefBillProp) {
			// For multi-reference fields, each matched id becomes a not like clause and the
			// clauses are ANDed, with empty fields ORed in. If no id matched, isNull OR isNotNull
			// places no restriction.
			Optional<QFilter> ncAndLikeFilter = ids.stream()
					.map(e -> QFilter.notLike(field, e))
					.reduce((e1, e2) -> e1.and(e2));
			return ncAndLikeFilter.map(filter -> filter.or(QFilter.emptyOrNotExists(field)))
					.orElseGet(() -> QFilter.isNull(field).or(QFilter.isNotNull(field)));
		} else {
			// For single-reference fields the ids are parsed as longs and used in a not in filter,
			// with empty fields ORed in.
			List<Long> longIds = ids.stream()
					.map(Long::parseLong)
					.collect(Collectors.toList());
			return new QFilter(field, "not in", longIds).or(QFilter.emptyOrNotExists(field));
		}
	}

	/*
	 * 构造exists
	 * */
	public static QFilter buildExists(String property) {
		// Adds an exists check for every dot-separated prefix: "a.b.c" yields exists a.b.c, exists
		// a and exists a.b, joined by AND.
		QFilter filter = QFilter.exists(property);
		int currentDot = property.indexOf(".");
		while (currentDot != -1) {
			filter.and(QFilter.exists(property.substring(0, currentDot)));
			currentDot = property.indexOf(".", currentDot + 1);
		}
		return filter;
	}

	/*
	 * 构造isnull
	 */
	public static QFilter buildNull(String property) {
		// ORs a null test for the full path and for each prefix: "a.b" gives a.b is null OR a is
		// null.
		QFilter filter = QFilter.isNull(property);
		int currentDot = property.indexOf(".");
		while (currentDot != -1) {
			filter.or(QFilter.isNull(property.substring(0, currentDot)));
			currentDot = property.indexOf(".", currentDot + 1);
		}
		return filter;
	}

	/*
	 * 构造isnotnull
	 * */
	public static QFilter buildNotNull(String property) {
		// ANDs a not-null test for the full path and for each prefix, the counterpart of
		// buildNull.
		QFilter filter = QFilter.isNotNull(property);
		int currentDot = property.indexOf(".");
		while (currentDot != -1) {
			filter.and(QFilter.isNotNull(property.substring(0, currentDot)));
			currentDot = property.indexOf(".", currentDot + 1);
		}
		return filter;
	}

	private QFilter getDateFilter(String field, String value, String op, IDataEntityProperty property) {
		Date date = (Date) FilterValueConvertHelper.getConvertResult(property, value);
		// A value in the long date form, as DateTimeUtils.isLongDate judges it, is compared
		// exactly with the mapped operator.
		if(DateTimeUtils.isLongDate(value)){
			return new QFilter(field, operators.get(op), date);
		}
		// Otherwise the date spans from the start of its day to the end given by
		// getMaxLocalDateTime. EQ falls inside that span and NQ outside it; LQ is at or before the
		// end, BQ at or after the start, LT before the start and BT after the end.
		LocalDate localDate = DateUtil.toLocalDate(date);
		LocalDateTime endDateTime = DateTimeUtils.getMaxLocalDateTime(date, value);
		LocalDateTime startDateTime = localDate.atStartOfDay();
		Date startDate = DateUtil.toDate(startDateTime);
		Date endDate = DateUtil.toDate(endDateTime);

		if ("EQ".equalsIgnoreCase(op)) {
			return new QFilter(field, ">=", startDate).and(new QFilter(field, "<=",  endDate));
		} else if ("NQ".equalsIgnoreCase(op)) {
			return new QFilter(field, "<", startDate).or(new QFilter(field, ">",  endDate));
		} else if ("LQ".equalsIgnoreCase(op)) {
			return new QFilter(field, "<=", endDate);
		} else if ("BQ".equalsIgnoreCase(op)) {
			return new QFilter(field, ">=", startDate);
		} else if ("LT".equalsIgnoreCase(op)) {
			return new QFilter(field, "<", startDate);
		} else if ("BT".equalsIgnoreCase(op)) {
			return new QFilter(field, ">", endDate);
		}
		// Reached only for a code outside the six; newFilter checks isComparisonOp before calling.
		return null;
	}

	private boolean isComparisonOp(String op) {
		// The check is case-sensitive, so "eq" does not take the date path here.
		return Arrays.asList("EQ", "NQ", "LQ", "BQ", "LT", "BT").contains(op);
	}

	/*
	 * 未含通配符时在末尾添加 % 以进行前缀匹配
	 */
	public static Object appendSuffixWildcard(final String value) {
		if (value == null)
			return null;
		
		// A % counts as a wildcard unless a backslash directly precedes it. "ab" becomes "ab%",
		// "a%b" is unchanged, and "a\%b" becomes "a\%b%".
		boolean hasWildKey = false;
		
		char[] chs = value.toCharArray();
		for (int i = 0, n = chs.length; i < n; ++i) {
			char ch = chs[i];
			if (ch == '%' && (i == 0 || chs[i - 1] != '\\')) {
				hasWildKey = true;
				break;
			}
		}
		if (!hasWildKey) {
			return value + "%";
		} else {
			return value;
		}
	}

	/**
	 * The quote characters stripped from filter values, tried single quote first and then double
	 * quote.
	 */
	static String[] stringpack = new String[] { "'", "\"" };

	private Object getConvertValue(String field, String value) {
		MainEntityType mainEntityType = FilterVisitor.mainEntityType.get();
		// Tries the entity type's own lookup first and falls back to NcEntityTypeUtil when that
		// finds nothing.
		IDataEntityProperty property = mainEntityType.findProperty(field);
		if (property == null) {
			property = NcEntityTypeUtil.findProperty(mainEntityType, field);
		}
		for (final String sp : stringpack) {
			// Strips one enclosing pair of a quote character, so "'abc'" becomes "abc" before
			// conversion.
			if (value.startsWith(sp) && value.endsWith(sp)) {
				value = value.substring(1, value.lastIndexOf(sp));
			}
		}
		return FilterValueConvertHelper.getConvertResult(property, value);
	}

	@Override
	public QFilter visitCompare_exp(GParser.Compare_expContext ctx) {
		// Records the comparison's filter in compare_filters, then continues the default traversal
		// of the children.
		compare_filters.add(visitCompare(ctx));
		return super.visitCompare_exp(ctx);
	}

	/**
	 * Same quote stripping as in getConvertValue, but with no property lookup or conversion.
	 */
	public static String replaceQuotes(final String value) {
		String rep = value;
		for (final String sp : stringpack) {
			if (rep.startsWith(sp) && rep.endsWith(sp)) {
				rep = rep.substring(1, rep.lastIndexOf(sp));
			}
		}
		return rep;
	}
}
