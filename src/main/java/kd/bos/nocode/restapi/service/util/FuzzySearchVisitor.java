package kd.bos.nocode.restapi.service.util;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.metadata.NoCodeBillEntityType;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.util.DateTimeUtils;
import kd.bos.nocode.restapi.common.visitor.AbstractDataEntityPropertyVisitor;
import kd.bos.nocode.restapi.handle.PropertyHandleUtil;
import kd.bos.nocode.restapi.service.query.g.convert.FilterValueConvertHelper;
import kd.bos.nocode.utils.NcEntityTypeUtil;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FuzzySearchVisitor extends AbstractDataEntityPropertyVisitor<List<QFilter>> {

    private static final Log LOG = LogFactory.getLog(FuzzySearchVisitor.class);
    private static final String ID = "id";

    @Override
    protected List<QFilter> visitSimpleProperty(ISimpleProperty property, String fullName, ImmutableMap<String, Object> extraMap) {
        List<QFilter> filters = new ArrayList<>(10);
        String searchText = (String) extraMap.get("search");
        if (property instanceof NoCodeMulRefBillProp) {
            return visitNoCodeMulRefBillProp((NoCodeMulRefBillProp) property, property, fullName, extraMap);
        }
        if (PrivacyCenterUtils.isDesensitizeField(property, Lang.get().toString(), "LIST")) {
            LOG.debug("脱敏字段，不参与搜索：{}", property.getName());
        } else if (PrivacyCenterUtils.isEncryptField(property)) {
            LOG.debug("加密字段，使用精确匹配：{}", property.getName());
            addEqualsQFilter(filters, property, fullName, searchText);
        } else if (useLike(property)) {
            addLikeQFilter(filters, property, fullName, searchText);
        } else if (useEquals(property)) {
            addEqualsQFilter(filters, property, fullName, searchText);
        }
        return filters;
    }

    @NotNull
    private static String getVisitKey(IDataEntityProperty property) {
        String entityNumber = property.getParent().getName();
        String propertyName = property.getName();
        return entityNumber + ":" + propertyName;
    }


    @Override
    protected List<QFilter> visitComplexProperty(IComplexProperty property, String fullName, ImmutableMap<String, Object> extraMap) {
        List<String> nameList = Splitter.on(".").splitToList(fullName);
        if (nameList.size() != Sets.newHashSet(nameList).size()) {
            return Lists.newArrayList();
        }

        MainEntityType complexType = getComplexType(property);
        if (Objects.nonNull(complexType)) {
            Collection<IDataEntityProperty> properties = complexType.getAllFields().values();
            properties = getNeedSearchProperties(property, properties);
            return properties.stream().flatMap(p ->
                            visit(p, fullName + "." + p.getName(), extraMap).stream())
                    .collect(Collectors.toList());
        } else {
            return new ArrayList<>(0);
        }
    }

    private List<QFilter> visitNoCodeMulRefBillProp(NoCodeMulRefBillProp prop, ISimpleProperty property, String fullName, ImmutableMap<String, Object> extraMap) {
        MainEntityType dt = prop.getBillEntityType();
        String searchText = (String) extraMap.get("search");

        IDataEntityType queryFormDt = prop.getParent();

        if (dt != null && !StringUtils.isBlank(searchText) && queryFormDt instanceof NoCodeBillEntityType) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(queryFormDt.getName(), prop.getName(), null, null, 1000);

            List<Map<String, Object>> rows = PropertyHandleUtil.toMapListRootByColumn(queryFormDt
                    .getName(), "$", dynamicObjects, Sets.newHashSet(prop.getName()));

            List<Long> idList = rows.stream()
                    .filter(e -> {
                        String value = (String) e.get(prop.getName());
                        return StringUtils.isNotBlank(value) && value.contains(searchText);
                    })
                    .map(e -> (Long) e.get(ID))
                    .collect(Collectors.toList());

            return Lists.newArrayList(new QFilter(ID, "in", idList));
        }

        return new ArrayList<>(0);
    }

    private MainEntityType getComplexType(IComplexProperty property) {
        if (property instanceof NoCodeRefBillProp) {
            String formNumber = NcEntityTypeUtil.getRealBillEntityNumber(((NoCodeRefBillProp) property).getBillEntityId());
            return (MainEntityType) EntityMetadataCache.getDataEntityType(formNumber);
        } else {
            return (MainEntityType) property.getComplexType();
        }
    }

    private Collection<IDataEntityProperty> getNeedSearchProperties(IDataEntityProperty parentProperty, Collection<IDataEntityProperty> properties) {
        if (parentProperty instanceof NoCodeRefBillProp) {
            NoCodeRefBillProp parentProp = (NoCodeRefBillProp) parentProperty;
            String displayPropStr = parentProp.getMainDisplayProperty();
            properties = properties.stream().filter(p -> displayPropStr.equalsIgnoreCase(p.getName()))
                    .collect(Collectors.toList());
        } else if (parentProperty instanceof NoCodeMulRefBillProp) {
            NoCodeMulRefBillProp parentProp = (NoCodeMulRefBillProp) parentProperty;
            String displayPropStr = parentProp.getMainDisplayProperty();
            properties = properties.stream().filter(p -> displayPropStr.equalsIgnoreCase(p.getName()))
                    .collect(Collectors.toList());
        }
        return properties;
    }


    @Override
    protected List<QFilter> defaultValue(IDataEntityProperty property, String fullName, ImmutableMap<String, Object> extraMap) {
        return new ArrayList<>(0);
    }

    private boolean useLike(IDataEntityProperty property) {
        Set<Class<?>> fieldProps = Sets.newHashSet(TextProp.class, TextAreaProp.class, ComboProp.class);
        return existProperty(property, fieldProps);
    }

    private boolean useEquals(IDataEntityProperty property) {
        Set<Class<?>> fieldProps = Sets.newHashSet(LongProp.class, DecimalProp.class, DateTimeProp.class);
        return existProperty(property, fieldProps);

    }

    private boolean existProperty(IDataEntityProperty property, Set<Class<?>> fieldProps) {
        return fieldProps.stream()
                .anyMatch(c -> c.isAssignableFrom(property.getClass()));
    }

    private void addLikeQFilter(List<QFilter> filters, ISimpleProperty property, String fullName, String searchText) {
        if (property instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
            //用值进行搜索，同时按名称匹配的选项值搜索
            filters.add(new QFilter(fullName, "like", searchText, LikeHint.CONTAINS));
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getName().getLocaleValue().contains(searchText)) {
                    String value = comboItem.getValue();
                    filters.add(new QFilter(fullName, "like", value, LikeHint.CONTAINS));
                }
            }
        } else {
            filters.add(new QFilter(fullName, "like", searchText, LikeHint.CONTAINS));
        }
    }


    private void addEqualsQFilter(List<QFilter> filters, ISimpleProperty property, String fullName, String searchText) {
        try {
            Object convertResult = FilterValueConvertHelper.getConvertResult(property, searchText);
            if (property instanceof DateTimeProp) {
                Date date = (Date) convertResult;
                if (DateTimeUtils.isShortDate(searchText)) {
                    filters.addAll(DateTimeUtils.getDateRangeQFilter(fullName, date));
                } else if (DateTimeUtils.isYearMonth(searchText)) {
                    filters.addAll(DateTimeUtils.getYearMonthRangeQFiler(fullName, date));
                } else if (DateTimeUtils.isYear(searchText)) {
                    filters.addAll(DateTimeUtils.getYearRangeQFilter(fullName, date));
                } else {
                    filters.add(new QFilter(fullName, "=", convertResult));
                }


            } else {
                filters.add(new QFilter(fullName, "=", convertResult));
            }
        } catch (Exception e) {
            filters.add(new QFilter("1", "=", "-1", true));
            LOG.debug("值转换异常， 不参与精确匹配", e);
        }

    }

}
