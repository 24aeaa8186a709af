/*
 * Converts a print-designer template, given as JSON, into a PrintMetadata object of positioned
 * print controls. resolveMetaJson parses the JSON into a tree of template beans through the
 * reflective mapToBean, builds a data-source map from the form's entity metadata, and then builds
 * each page: header band, body blocks and footer band. Every block becomes print controls with
 * absolute x/y values on a grid of 24 equal columns. The template bean, base defaults, data-source
 * map, language and column width live in instance fields set by resolveMetaJson and read by all
 * conversion helpers. Embedded base64 images are decoded into a static map keyed by their MD5 hex,
 * which getImage serves.
 */
package kd.bos.nocode.restapi.service.print.bean;

import com.alibaba.fastjson.JSONObject;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.DatatypeConverter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeImageProp;
import kd.bos.nocode.restapi.service.print.bean.annotation.FieldType;
import kd.bos.nocode.restapi.service.print.bean.control.NBaseControl;
import kd.bos.nocode.restapi.service.print.bean.control.NControl;
import kd.bos.nocode.restapi.service.print.bean.control.NControlBlock;
import kd.bos.nocode.restapi.service.print.bean.control.NDataCell;
import kd.bos.nocode.restapi.service.print.bean.control.NDataColumn;
import kd.bos.nocode.restapi.service.print.bean.control.NDataGrid;
import kd.bos.nocode.restapi.service.print.bean.control.NDataRow;
import kd.bos.nocode.restapi.service.print.bean.control.NFooter;
import kd.bos.nocode.restapi.service.print.bean.control.NGroupControl;
import kd.bos.nocode.restapi.service.print.bean.control.NImage;
import kd.bos.nocode.restapi.service.print.bean.control.NPaper;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseControl;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.HeaderFooter;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.QRCode;
import kd.bos.print.api.metedata.control.RichText;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridCell;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridColumn;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.prop.BorderProp;
import kd.bos.print.api.metedata.control.prop.Padding;
import kd.bos.print.api.metedata.control.support.IBorderSupport;
import kd.bos.print.core.ctrl.print.util.KPrintUtil;

/**
 * Each instance keeps mutable state for the template it is converting, while the setter cache,
 * field cache and image map are static and shared by every instance.
 */
public class PrintMetaDataConvertUtil {
    private static final Log logger= LogFactory.getLog(PrintMetaDataConvertUtil.class);
    private static final String BOS_NOCODE_SERVICE = "bos-nocode-service";
    /**
     * Root bean of the parsed template; its form id is also used as the data source of embedded
     * images.
     */
    private TplBean tplBean;
    /**
     * Template-wide defaults (row margin, title margin, default height and text style per head
     * text or bound control) used wherever a control leaves a value blank or zero.
     */
    private NBasePropertyBlock basePropertyBlock;
    /**
     * Bind-field key to data source and source type, built once per template from entity metadata
     * and used for grids and bound controls.
     */
    private Map<String, NDataSource> dataSourceMap;
    private String language;
    /**
     * Width of one of the 24 layout columns in page units; every size-based width and every x
     * derived from a column index is a multiple of it.
     */
    private double oneSizeWith;
    /**
     * Setter per bean class and field, keyed by Class.toString() followed by the field name;
     * filled under a lock on this class.
     */
    private final static Map<String, Method> writeMethodCache = new WeakHashMap(32);
    /**
     * All non-synthetic fields per class name, inherited ones included, so reflection over a bean
     * class runs once.
     */
    private final static Map<String, Map<String, Field>> fieldCache = new WeakHashMap(16);
    /**
     * Decoded image bytes keyed by the uppercase MD5 hex of their normalised base64 text; entries
     * are added during conversion and read through getImage.
     */
    private final static Map<String, byte[]> imageByteMap = new HashMap<>(16);

    /**
     * Looks up bytes stored while converting an embedded image; an unknown key yields null, as
     * with any HashMap lookup.
     */
    public static byte[] getImage(final String key) {
        return imageByteMap.get(key);
    }

    /**
     * Expects a JSON object whose "printdesigner" member holds the template; reflective mapping
     * and metadata lookups may throw, and those exceptions pass straight to the caller.
     */
    public PrintMetadata resolveMetaJson(final String tplJson) throws Exception {
        PrintMetadata metadata = new PrintMetadata();
        metadata.setType(NControlType.PRINT_METADATA);
        // fastjson returns nested objects as JSONObject (a Map) and arrays as JSONArray (a List),
        // which is what the casts in mapToBean depend on.
        final Map<String, Object> dataMap = JSONObject.parseObject(tplJson, Map.class);
        tplBean = this.mapToBean((Map<String, Object>) dataMap.get("printdesigner"), TplBean.class);
        this.basePropertyBlock = tplBean.getBaseProperty();
        final String formId = this.tplBean.getFormId();
        // Must run before any block is converted, because grids and bound controls look their data
        // source up in this map.
        this.dataSourceMap = this.getDataSourceMap(formId);
        metadata.setEntityId(formId);
        metadata.setFormId(formId);
        metadata.setName(this.getLocaleValue(formId, this.language));
        metadata.setVersion("2");
        metadata.setId(this.tplBean.getId());
        final LocaleValue<String> localeValue = new LocaleValue<String>();
        localeValue.put(this.language, formId);
        metadata.setName(localeValue);
        metadata.setBizappId(this.tplBean.getBizappId());
        final NPaper nPaper = this.tplBean.getPaper();
        final Paper paper = this.convertToPaper(nPaper);
        metadata.setPaper(this.convertToPaper(nPaper));
        // The language key for every LocaleValue built afterwards comes from the paper settings.
        this.language = nPaper.getLanguage();
        // Usable page area is the paper size minus its margins, computed from the converted Paper.
        final Number containerWith = this.getPageContainerWith(paper);
        final Number containerHeight = this.getPageContainerHeight(paper);
        // the usable page width is divided into 24 layout columns
        this.oneSizeWith = containerWith.doubleValue() / 24.0;
        final List<List<Control>> pages = new ArrayList<List<Control>>(1);
        metadata.setPages(pages);
        final NFooter nHeader = this.tplBean.getHeader();
        final NFooter nFooter = this.tplBean.getFooter();
        // Body content lies between startY and endY; e.g. container height 277, header height 20,
        // footer height 20 gives startY 20 and endY 257.
        final double endY = this.getEndY(containerHeight, nFooter);
        final double startY = this.getStartY(nHeader);
        final List<List<NControlBlock>> blocksList = this.getBlocksList(this.tplBean, endY, startY);
        // Each inner list of the template is one output page; an empty or null list yields no page
        // at all, so it gets no header or footer either.
        for (final List<NControlBlock> blocks : blocksList) {
            if (CollectionUtils.isEmpty(blocks)) {
                continue;
            }
            final List<Control> page = new ArrayList<Control>(10);
            // Header and footer share the NFooter bean type and the same conversion; the header
            // band is placed at y 0 and the footer band at endY.
            page.addAll(this.convertFooter(containerWith, nHeader, 0.0));
            // Body blocks start at column 0 of 24, x 0 and just below the header.
            page.addAll(this.convertChildrenControls(blocks, 0, 24, 0.0, startY, "body"));
            page.addAll(this.convertFooter(containerWith, nFooter, endY));
            pages.add(page);
        }
        return metadata;
    }

    /**
     * A missing header takes no space, so body content starts at the top of the container.
     */
    private double getStartY(final NFooter nHeader) {
        if (nHeader == null) {
            return 0.0;
        }
        return nHeader.getHeight().doubleValue();
    }

    /**
     * With no footer the body may run to the full container height; otherwise it stops where the
     * footer band starts.
     */
    private double getEndY(final Number containerHeight, final NFooter nFooter) {
        if (nFooter == null) {
            return containerHeight.doubleValue();
        }
        final double footerY = containerHeight.doubleValue() - nFooter.getHeight().doubleValue();
        return footerY;
    }

    /**
     * Emits a HeaderFooter control spanning the container width at the given y, followed by its
     * child blocks laid out from (0, 0) with container type "footer", which makes image blocks
     * plain Image controls instead of grids.
     */
    private List<Control> convertFooter(final Number containerWith, final NFooter nFooter, final double footerY) {
        if (nFooter == null) {
            return new ArrayList<Control>(0);
        }
        final List<Control> footerControlList = new ArrayList<Control>(10);
        final HeaderFooter header = new HeaderFooter();
        footerControlList.add(header);
        this.setControlProp(nFooter, header);
        header.setType(nFooter.getType());
        header.setHeight(this.getLocaleValue(this.language, nFooter.getHeight()));
        header.setWidth(this.getLocaleValue(this.language, containerWith));
        header.setX(this.getLocaleValue(this.language, 0));
        header.setY(this.getLocaleValue(this.language, footerY));
        final List<NControlBlock> children = nFooter.getChildren();
        footerControlList.addAll(this.convertChildrenControls(children, 0, 24, 0.0, 0.0, "footer"));
        return footerControlList;
    }

    /**
     * Copies size, margins, paper type, watermark flag and direction from the template paper;
     * vertical economize is switched on for every paper.
     */
    private Paper convertToPaper(final NPaper nPaper) {
        final Paper paper = new Paper();
        this.setControlProp(nPaper, paper);
        paper.setType(NControlType.PAPER);
        paper.setPaperType(nPaper.getPaperType());
        paper.setWidth(nPaper.getWidth());
        paper.setHeight(nPaper.getHeight());
        paper.setMarginTop(nPaper.getMarginTop());
        paper.setMarginBottom(nPaper.getMarginBottom());
        paper.setMarginLeft(nPaper.getMarginLeft());
        paper.setMarginRight(nPaper.getMarginRight());
        paper.setShowWaterMark(nPaper.getShowWaterMark());
        paper.setPaperDirection(nPaper.getPaperDirection());
        paper.setVerticalEconomize(true);
        return paper;
    }

    /**
     * Returns the page lists exactly as stored in the template; each inner list holds one page's
     * top-level blocks.
     */
    private List<List<NControlBlock>> getBlocksList(final TplBean tplBean, final double footerY, final double startY) {
        final List<List<NControlBlock>> pages = tplBean.getPages();
        return pages;
    }

    /**
     * Splits a flat block list into pages in two passes: first blocks are grouped into rows of at
     * most 24 columns, then rows are stacked into pages by height between startY and footerY.
     */
    private List<List<NControlBlock>> getPageList(final double footerY, final double startY, final List<NControlBlock> blocks) {
        if (CollectionUtils.isEmpty(blocks)) {
            return new ArrayList<List<NControlBlock>>(0);
        }
        final List<List<NControlBlock>> blocksList = new ArrayList<List<NControlBlock>>(10);
        blocksList.add(new ArrayList(10));
        int subSize = 0;
        double maxHeight = 0.0;
        final List<Double> maxHeightList = new ArrayList<Double>(10);
        for (final NControlBlock block : blocks) {
            final int size = block.getSize().intValue();
            // A single block wider than the 24-column page can never fit a row, so it aborts with
            // a KDBizException naming the block.
            if (size > 24) {
                final String errMsg = this.getErrMsg(block);
                throw new KDBizException(String.format(ResManager.loadKDString("%s的宽度不能超过一页。", "PrintMetaDataConvertUtil_1", "bos-nocode-service", new Object[0]), errMsg));
            }
            subSize += size;
            // Crossing 24 columns closes the current row; e.g. sizes 12, 12 and 8 give totals 12,
            // 24 and 32, so the third block opens row two.
            if (subSize > 24) {
                subSize = 0;
                blocksList.add((List<NControlBlock>) new ArrayList(10));
                // The largest block height seen so far is recorded for the row that has just been
                // closed.
                maxHeightList.add(maxHeight);
            }
            if (maxHeight < block.getHeight().doubleValue()) {
                maxHeight = block.getHeight().doubleValue();
            }
            // A block taller than the body area (footerY - startY) cannot fit on any page and
            // aborts with a KDBizException.
            if (maxHeight > footerY - startY) {
                final String errMsg = this.getErrMsg(block);
                throw new KDBizException(String.format(ResManager.loadKDString("%s的高度不能超过一页。", "PrintMetaDataConvertUtil_0", "bos-nocode-service", new Object[0]), errMsg));
            }
            blocksList.get(blocksList.size() - 1).add(block);
        }
        // The last row is never closed inside the loop, so its height is appended here, giving one
        // height per row.
        if (maxHeightList.size() == blocksList.size() - 1) {
            maxHeightList.add(maxHeight);
        }
        final List<List<NControlBlock>> res = new ArrayList<List<NControlBlock>>(10);
        res.add(new ArrayList(10));
        // Rows stack from startY; e.g. startY 20, footerY 257 and row heights 100, 100, 100 reach
        // 120, 220 and 320, so the third row goes to a second page.
        double subHeight = startY;
        for (int index = 0; index < maxHeightList.size(); ++index) {
            final Double height = maxHeightList.get(index);
            subHeight += height;
            if (subHeight > footerY) {
                res.add(new ArrayList(10));
                subHeight = startY;
            }
            res.get(res.size() - 1).addAll(blocksList.get(index));
        }
        return res;
    }

    /**
     * Builds the label used in layout error messages: the head text's view text, else the bound
     * control's id, else the whole block serialised as JSON.
     */
    private String getErrMsg(final NControlBlock block) {
        final NBaseControl headText = block.getHeadText();
        if (headText != null) {
            return headText.getViewText();
        }
        final NControl bindControl = block.getBindControl();
        if (bindControl != null) {
            return bindControl.getId();
        }
        return SerializationUtils.toJsonString(block);
    }

    /**
     * Lays blocks out left to right in column units between xPress and endXPress, wrapping to a
     * new line below the tallest block of the current line when a block would pass endXPress;
     * returns head texts and body controls in block order.
     */
    private List<Control> convertChildrenControls(final List<NControlBlock> blocks, int xPress, final int endXPress, double startX, double startY, final String containerType) {
        final List<Control> controlList = new ArrayList<Control>(10);
        if (CollectionUtils.isEmpty(blocks)) {
            return controlList;
        }
        // Kept so a wrapped line restarts at the container's own left column, not at column 0.
        final int startXPress = xPress;
        double maxHeight = 0.0;
        for (int index = 0; index < blocks.size(); ++index) {
            final NControlBlock block = blocks.get(index);
            final int size = block.getSize().intValue();
            // Example with a column width of 7.92: sizes 12, 12 and 8 from column 0 give x 0 and x
            // 95; the third block would end at column 32 > 24, so it wraps to x = startX and ends
            // at column 8.
            double x = xPress * this.oneSizeWith;
            xPress += size;
            if (xPress > endXPress) {
                xPress = startXPress + size;
                x = startX;
                // The next line starts below the tallest block of the previous line plus the
                // template's row margin.
                startY = startY + maxHeight + this.basePropertyBlock.getRowMargin().doubleValue();
                maxHeight = 0.0;
            }
            // xPress now holds the column where this block ends, which a group block uses to
            // derive its children's column range.
            final ControlBlock controlBlock = this.createControl(xPress, x, startY, block, containerType);
            // Line height uses the block's declared height, not how far its converted controls
            // actually reach.
            if (maxHeight < block.getHeight().doubleValue()) {
                maxHeight = block.getHeight().doubleValue();
            }
            // The head text goes before the body controls so the label precedes the content it
            // describes.
            if (controlBlock.getHeadText() != null) {
                controlList.add(controlBlock.getHeadText());
            }
            if (CollectionUtils.isEmpty(controlBlock.getBody())) {
                continue;
            }
            controlList.addAll(controlBlock.getBody());
        }
        return controlList;
    }

    /**
     * For each field of the form, records where the print engine reads it: header fields read from
     * the form itself with type Main; fields inside an entry read from "form.entry" with type
     * Entry; image fields read from "form.field" with type Entry. E.g. a field of entry "items" on
     * form "bill" maps to "bill.items".
     */
    private Map<String, NDataSource> getDataSourceMap(final String formId) {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        final Map<String, IDataEntityProperty> fieldMap = dataEntityType.getFields();
        final Map<String, NDataSource> dataSourceMap = new HashMap<String, NDataSource>(fieldMap.size());
        for (final Map.Entry<String, IDataEntityProperty> entry : fieldMap.entrySet()) {
            final String fieldKey = entry.getKey();
            String dataSource = formId;
            String dsType = NDataSource.DS_TYPE[0];
            final IDataEntityProperty property = entry.getValue();
            // A null property keeps the Main source of the form itself.
            if (property != null) {
                final IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    final String name = parent.getName();
                    dataSource = dataSource + "." + name;
                    dsType = NDataSource.DS_TYPE[1];
                } else if (property instanceof NoCodeImageProp) {
                    dataSource = dataSource + "." + property.getName();
                    dsType = NDataSource.DS_TYPE[1];
                }
            }
            dataSourceMap.put(fieldKey, new NDataSource(dataSource, dsType));
        }
        // Entry entities are also added under their own key, so a data grid bound to an entry name
        // finds "form.entry" with type Entry.
        final Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        for (final Map.Entry<String, EntityType> entry2 : allEntities.entrySet()) {
            final EntityType entityType = entry2.getValue();
            if (entityType instanceof EntryType) {
                dataSourceMap.put(entry2.getKey(), new NDataSource(formId + "." + entry2.getKey(), NDataSource.DS_TYPE[1]));
            }
        }
        return dataSourceMap;
    }

    /**
     * Converts one block by its block type; the returned ControlBlock starts with endX/endY at the
     * block's origin and the helpers move them to where its content ends. Unknown types, and image
     * blocks in any container other than footer, body or group, yield an empty block.
     */
    private ControlBlock createControl(final int endXPress, final Number startX, final Number startY, final NControlBlock block, final String containerType) {
        final ControlBlock controlBlock = new ControlBlock();
        final List<Control> body = new ArrayList<Control>(10);
        controlBlock.setBody(body);
        controlBlock.setEndX(startX);
        controlBlock.setEndY(startY);
        if (NControlType.IMAGE.equals(block.getBlockType())) {
            // In headers and footers an image stays a single Image control positioned like text.
            if ("footer".equals(containerType)) {
                body.add(new Image());
                return this.createControlBlock(block, controlBlock);
            }
            // In the body or a group, an image becomes a one-row data grid whose cells each show
            // one indexed image.
            if ("body".equals(containerType) || NControlType.GROUP_CONTAINER.equals(containerType)) {
                return this.createImageBlock(block, controlBlock);
            }
        }
        if (NControlType.TEXT.equals(block.getBlockType())) {
            // Text, QR code and rich text blocks get a body control only when a control is bound;
            // the head text is still created.
            if (block.getBindControl() != null) {
                final Text bindFieldControl = new Text();
                body.add(bindFieldControl);
            }
            return this.createControlBlock(block, controlBlock);
        }
        if (NControlType.QRCODE.equals(block.getBlockType())) {
            if (block.getBindControl() != null) {
                body.add(new QRCode());
            }
            return this.createControlBlock(block, controlBlock);
        }
        if (NControlType.RICH_TEXT.equals(block.getBlockType())) {
            if (block.getBindControl() != null) {
                body.add(new RichText());
            }
            return this.createControlBlock(block, controlBlock);
        }
        if (NControlType.DATA_GRID.equals(block.getBlockType())) {
            return this.createDataGridBlock(block, controlBlock);
        }
        // Groups fill the passed ControlBlock in place rather than returning a new one.
        if (NControlType.GROUP_CONTAINER.equals(block.getBlockType())) {
            this.createGroupBlock(endXPress, block, controlBlock);
        }
        return controlBlock;
    }

    /**
     * Converts a group: its head text first, then its child blocks laid out inside the group's own
     * column span, starting just below the head text. E.g. a group of size 12 ending at column 24
     * gives its children columns 12 to 24.
     */
    private void createGroupBlock(final int endXPress, final NControlBlock block, final ControlBlock controlBlock) {
        final List<Control> body = controlBlock.getBody();
        final Number startX = controlBlock.getEndX();
        Number startY = controlBlock.getEndY();
        final double offset = this.createHeadText(block, controlBlock);
        startY = startY.doubleValue() + offset;
        final NGroupControl groupControl = (NGroupControl) block.getBindControl();
        // A group without a bound group control still yields its head text but no children.
        if (groupControl == null) {
            return;
        }
        final List<NControlBlock> childrenBlock = groupControl.getChildren();
        // Children carry container type GroupContainer, so image blocks inside a group also become
        // grids.
        final List<Control> controlList = this.convertChildrenControls(childrenBlock, endXPress - block.getSize().intValue(), endXPress, startX.doubleValue(), startY.doubleValue(), NControlType.GROUP_CONTAINER);
        body.addAll(controlList);
        // A missing group height counts as 0, so endY then sits right below the head text.
        final Number height = (groupControl.getHeight() == null) ? Integer.valueOf(0) : groupControl.getHeight();
        // The end position uses the group's declared height and column span, not the extent of the
        // children just laid out.
        controlBlock.setEndY(startY.doubleValue() + height.doubleValue());
        controlBlock.setEndX(startX.doubleValue() + block.getSize().intValue() * this.oneSizeWith);
    }

    /**
     * Builds a DataGrid from the bound NDataGrid, which must be the block's bind control. Controls
     * are appended to the body in the order grid, all rows, all columns, then each cell followed
     * by its child controls, with rows walked in order.
     */
    private ControlBlock createDataGridBlock(final NControlBlock block, final ControlBlock controlBlock) {
        final NDataGrid nGrid = (NDataGrid) block.getBindControl();
        final List<Control> body = controlBlock.getBody();
        final List<NDataRow> rows = nGrid.getRows();
        Number startX = controlBlock.getEndX();
        Number startY = controlBlock.getEndY();
        // The grid starts just below the head text, if one exists.
        final double offset = this.createHeadText(block, controlBlock);
        startY = startY.doubleValue() + offset;
        final DataGrid dataGrid = new DataGrid();
        body.add(dataGrid);
        // Rows keep their height when the data needs more space, and a row is never split across
        // pages.
        dataGrid.setAutoAdjustHeight(true);
        dataGrid.setWholeRowPage(true);
        this.setControlProp(nGrid, dataGrid, startX, startY);
        final String bindField = nGrid.getBindField();
        // When the bound field has no entry in the map the grid gets no data source, and the cells
        // and children below copy whatever the grid holds.
        if (this.dataSourceMap.containsKey(bindField)) {
            final NDataSource nDataSource = this.dataSourceMap.get(bindField);
            final String ds = nDataSource.getDataSource();
            dataGrid.setDataSource(ds);
        }
        dataGrid.setType(NControlType.DATA_GRID);
        dataGrid.setHeight(this.getLocaleValue(this.language, nGrid.getHeight()));
        dataGrid.setWidth(this.getLocaleValue(this.language, nGrid.getSize().doubleValue() * this.oneSizeWith));
        for (final NDataRow nRow : rows) {
            final DataGridRow gridRow = new DataGridRow();
            this.setControlProp(nRow, gridRow);
            gridRow.setHeight(this.getLocaleValue(this.language, nRow.getHeight()));
            gridRow.setType(NControlType.DATA_ROW);
            gridRow.setRowType(nRow.getRowType());
            gridRow.setRowHeight(this.getLocaleValue(this.language, nRow.getHeight()));
            gridRow.setHeight(new LocaleValue(this.language, Integer.valueOf(0), this.language));
            body.add(gridRow);
        }
        // Every row defined in the template counts as a fixed row.
        dataGrid.setFixedRowCount(rows.size());
        final List<NDataColumn> nColumns = nGrid.getColumns();
        final List<LayoutGridColumn> columnList = new ArrayList<LayoutGridColumn>(nColumns.size());
        for (final NDataColumn nColumn : nColumns) {
            final LayoutGridColumn column = new LayoutGridColumn();
            body.add(column);
            this.setControlProp(nColumn, column);
            column.setColumnWidth(this.getLocaleValue(this.language, nColumn.getColumnWidth()));
            columnList.add(column);
        }
        // Cells are matched to columns by index, so every row needs at least as many columns as it
        // has cells; a cell without a column fails on the column lookup.
        for (final NDataRow row : rows) {
            final List<NDataCell> cells = row.getCells();
            for (int index = 0; index < cells.size(); ++index) {
                final NDataCell nCell = cells.get(index);
                // The cell takes its column's width, and that width is what advances startX from
                // cell to cell.
                nCell.setWidth(nColumns.get(index).getColumnWidth());
                final DataGridCell gridCell = new DataGridCell();
                this.setControlProp(nCell, gridCell, startX, startY);
                final List<NBaseControl> nCellChildren = nCell.getChildren();
                final List<Control> children = new ArrayList<Control>(10);
                if (!CollectionUtils.isEmpty(nCellChildren)) {
                    // Child controls sit side by side inside the cell, starting after the cell's
                    // left padding (the fourth value of "top right bottom left"), converted with
                    // KPrintUtil.printPointToLom and divided by 10.
                    double subWidth = 0.0;
                    final String paddingString = this.getPaddingString(nCell);
                    if (StringUtils.isNotBlank(paddingString)) {
                        subWidth = KPrintUtil.printPointToLom(new BigDecimal(paddingString.split(" ")[3]).doubleValue()) / 10.0;
                    }
                    for (final NBaseControl child : nCellChildren) {
                        Control childControl;
                        // Image children stay images; every other child becomes Text. Both are
                        // cast to BaseDsControl below.
                        if (child instanceof NImage) {
                            childControl = new Image();
                        } else {
                            childControl = new Text();
                        }
                        this.setControlProp(child, childControl, startX, startY);
                        // Children bound to a field read from the grid's own data source as entry
                        // data.
                        if (StringUtils.isNotBlank(((BaseDsControl) childControl).getBindField())) {
                            ((BaseDsControl) childControl).setDataSource(dataGrid.getDataSource());
                            ((BaseDsControl) childControl).setDsType("Entry");
                        }
                        ((BaseDsControl) childControl).setX(this.getLocaleValue(this.language, 0.0 + subWidth));
                        // Child positions are relative to the cell, which is itself placed at (0,
                        // 0).
                        final Number cellHeight = this.getHeight(nCell);
                        final Number childHeight = this.getHeight(child);
                        ((BaseDsControl) childControl).setY(this.getLocaleValue(this.language, (cellHeight.doubleValue() - childHeight.doubleValue()) / 2.0));
                        // The next child starts after this one's width: its column size times the
                        // column width, or its explicit width when it has no size.
                        subWidth += this.getWith(child).doubleValue();
                        children.add(childControl);
                    }
                }
                startX = startX.doubleValue() + nCell.getWidth().doubleValue();
                gridCell.setColumnId(columnList.get(index).getId());
                gridCell.setRowId(row.getId());
                gridCell.setParentId(dataGrid.getId());
                gridCell.setId(nCell.getId());
                // Cells take the row type of their row, so header and detail cells follow their
                // row.
                gridCell.setCellType(row.getRowType());
                // A cell bound to a field reads from the grid's data source as entry data, as its
                // children do.
                if (StringUtils.isNotBlank(gridCell.getBindField())) {
                    gridCell.setDataSource(dataGrid.getDataSource());
                    gridCell.setDsType("Entry");
                }
                // The grid's border replaces any border the cell's own settings produced.
                gridCell.setBorder(dataGrid.getBorder());
                gridCell.setX(new LocaleValue(this.language, Integer.valueOf(0), this.language));
                gridCell.setY(new LocaleValue(this.language, Integer.valueOf(0), this.language));
                body.add(gridCell);
                body.addAll(children);
            }
            // The next row starts below this one, with the default height used when the row's
            // height is null or zero.
            startY = startY.doubleValue() + this.getHeight(row).doubleValue();
        }
        // The ControlBlock's end marks where the grid's rows and cells ended.
        controlBlock.setEndX(startX);
        controlBlock.setEndY(startY);
        return controlBlock;
    }

    /**
     * Creates the head-text label at the block's origin, when there is one, and returns how far
     * the block's content must move down. E.g. head text height 20 and title margin "0 0 5 0" give
     * an offset of 25. The margin string needs at least three space-separated numbers, the third
     * being the bottom margin.
     */
    private double createHeadText(final NControlBlock block, final ControlBlock controlBlock) {
        final NBaseControl nHeadText = block.getHeadText();
        final Number startX = controlBlock.getEndX();
        final Number startY = controlBlock.getEndY();
        double offset = 0.0;
        if (nHeadText != null) {
            final Text headText = new Text();
            controlBlock.setHeadText(headText);
            this.setControlProp(nHeadText, headText, startX, startY);
            final Number height = this.getHeight(nHeadText);
            final String titleMargin = this.getTitleMargin(block);
            final String[] split = titleMargin.split(" ");
            final Number bomWith = new BigDecimal(split[2]);
            offset = height.doubleValue() + bomWith.doubleValue();
        }
        return offset;
    }

    /**
     * The block's own title margin wins; a blank one falls back to the template default.
     */
    private String getTitleMargin(final NControlBlock nControlBlock) {
        String titleMargin = nControlBlock.getTitleMargin();
        if (StringUtils.isBlank(titleMargin)) {
            titleMargin = this.basePropertyBlock.getTitleMargin();
        }
        return titleMargin;
    }

    /**
     * A null or zero height falls back to the template's default height, so no control comes out
     * with zero height.
     */
    private Number getHeight(final NBaseControl nBaseControl) {
        Number height = nBaseControl.getHeight();
        if (height == null || height.doubleValue() == 0.0) {
            height = this.basePropertyBlock.getHeight();
        }
        return height;
    }

    /**
     * Positions the body control below the head text when the bound control is an NBaseControl;
     * otherwise only the head text is made and the end position is left unchanged. The body holds
     * at most one control here, as created by createControl.
     */
    private ControlBlock createControlBlock(final NControlBlock block, final ControlBlock controlBlock) {
        final NControl nBindControl = block.getBindControl();
        final double offset = this.createHeadText(block, controlBlock);
        if (nBindControl instanceof NBaseControl) {
            final NBaseControl baseControl = (NBaseControl) nBindControl;
            final List<Control> body = controlBlock.getBody();
            final Number startX = controlBlock.getEndX();
            Number startY = controlBlock.getEndY();
            for (final Control control : body) {
                startY = startY.doubleValue() + offset;
                this.setControlProp(baseControl, control, startX, startY);
                // endY moves past the control so the caller sees where the block ends.
                startY = startY.doubleValue() + this.getHeight(baseControl).doubleValue();
                // An embedded image is decoded once and referenced by its hash: the Image control
                // is set to bind type base64 on the form's main data source, with the hash as its
                // bind field.
                if (control instanceof Image && nBindControl instanceof NImage) {
                    final NImage nImage = (NImage) nBindControl;
                    final Image image = (Image) control;
                    String base64 = nImage.getBase64();
                    if (StringUtils.isNotBlank(base64)) {
                        // A data URL like "data:image/png;base64,AAAA" keeps only the text after
                        // the first comma.
                        if (base64.contains("data:")) {
                            final int start = base64.indexOf(",");
                            base64 = base64.substring(start + 1);
                        }
                        // Line breaks and surrounding spaces are removed before hashing, so the
                        // same image sent with different wrapping maps to one key.
                        base64 = base64.replaceAll("\r|\n", "");
                        base64 = base64.trim();
                        final String imageMd5str = getMD5str(base64);
                        // Identical images share one entry, and decoding is skipped when the key
                        // is already there.
                        if (!imageByteMap.containsKey(imageMd5str)) {
                            final byte[] decode = DatatypeConverter.parseBase64Binary(base64);
                            imageByteMap.put(imageMd5str, decode);
                        }
                        image.setBindType("base64");
                        image.setDataSource(this.tplBean.getFormId());
                        image.setDsType("Main");
                        image.setBindField(imageMd5str);
                    }
                }
            }
            controlBlock.setEndX(startX);
            controlBlock.setEndY(startY);
            return controlBlock;
        }
        return controlBlock;
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset; any exception is logged at
     * debug level and the fallback value is returned.
     */
    private static String getMD5str(final String str) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            final byte[] resultBytes = md.digest();
            final StringBuilder buf = new StringBuilder();
            // Each byte becomes two uppercase hex digits, so the 16-byte digest gives 32
            // characters.
            for (final byte b : resultBytes) {
                buf.append(String.format("%02X", b));
            }
            return buf.toString().toUpperCase();
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
            return "";
        }
    }


    /**
     * Wraps an image block in a synthetic one-row data grid with one cell per 6 columns of the
     * image, then converts it as a grid. E.g. size 24 gives 4 cells, size 11 gives 1, and a size
     * below 6 gives none.
     */
    private ControlBlock createImageBlock(final NControlBlock nControlBlock, final ControlBlock controlBlock) {
        final NImage nImage = (NImage) nControlBlock.getBindControl();
        final NDataGrid nGrid = new NDataGrid();
        nGrid.setRows(new ArrayList<NDataRow>(1));
        nGrid.setId(nImage.getId());
        nGrid.setParentId(nImage.getParentId());
        nGrid.setBindField(nImage.getBindField());
        nGrid.setViewText(nImage.getViewText());
        nGrid.setSize(nImage.getSize());
        nGrid.setType(NControlType.DATA_GRID);
        nGrid.setHeight(nImage.getHeight());
        // Integer division drops any remainder, so any columns left over beyond a multiple of 6
        // get no cell.
        final int cellCount = nImage.getSize().intValue() / 6;
        final NDataRow dataRow = new NDataRow();
        dataRow.setId(Uuid8.generateShortUuid());
        dataRow.setParentId(nGrid.getId());
        dataRow.setCells(new ArrayList<NDataCell>(10));
        dataRow.setRowType("Detail");
        dataRow.setHeight(nImage.getHeight());
        dataRow.setType(NControlType.DATA_ROW);
        nGrid.getRows().add(dataRow);
        for (int cellIndex = 0; cellIndex < cellCount; ++cellIndex) {
            final NDataCell cell = new NDataCell();
            cell.setType(NControlType.DATA_CELL);
            if (StringUtils.isNotBlank(nImage.getBindField())) {
                // Each cell binds to the image field plus "_index_" and the cell number, e.g.
                // "photo_index_0", "photo_index_1", so each cell shows one image of the field.
                cell.setBindField(nImage.getBindField() + "_index_" + cellIndex);
            }
            cell.setWidth(nImage.getWidth());
            cell.setRowId(dataRow.getId());
            cell.setId(Uuid8.generateShortUuid());
            cell.setHorAlignment(this.getHorAlignment(nImage));
            // The first cell is always left-aligned; the others use the image's own or default
            // alignment.
            if (cellIndex == 0) {
                cell.setHorAlignment("left");
            }
            cell.setPadding(this.getPaddingString(nImage));
            dataRow.getCells().add(cell);
        }
        // One column per cell, each as wide as the image's width, with each cell linked to its
        // column by id.
        nGrid.setColumns(new ArrayList<NDataColumn>(dataRow.getCells().size()));
        final List<NDataColumn> columns = nGrid.getColumns();
        for (final NDataCell cell2 : dataRow.getCells()) {
            final NDataColumn column = new NDataColumn();
            column.setId(Uuid8.generateShortUuid());
            column.setParentId(nGrid.getId());
            column.setType(NControlType.DATA_COLUMN);
            column.setColumnWidth(nImage.getWidth());
            cell2.setColumnId(column.getId());
            columns.add(column);
        }
        // The block's bind control is replaced with the grid so createDataGridBlock, which reads
        // it from the block, sees the grid.
        nControlBlock.setBindControl(nGrid);
        return this.createDataGridBlock(nControlBlock, controlBlock);
    }

    /**
     * Copies identity, then for BaseControl targets sets position, size, data source, text style
     * and border. Position must come before setText, because the rich-text adjustment there reads
     * the x set here.
     */
    private void setControlProp(final NBaseControl nBaseControl, final Control control, final Number x, final Number y) {
        this.setControlProp(nBaseControl, control);
        if (control instanceof BaseControl) {
            final BaseControl baseControl = (BaseControl) control;
            baseControl.setX(this.getLocaleValue(this.language, x));
            baseControl.setY(this.getLocaleValue(this.language, y));
            final Number height = this.getHeight(nBaseControl);
            baseControl.setHeight(this.getLocaleValue(this.language, height));
            final Number with = this.getWith(nBaseControl);
            baseControl.setWidth(this.getLocaleValue(this.language, with));
            this.setDataSource(nBaseControl, control, this.dataSourceMap);
            this.setText(nBaseControl, control, this.language);
            this.setBorder(nBaseControl, control, this.language);
        }
    }

    /**
     * Width from the column size when one is set, e.g. size 6 with a column width of 7.92 gives
     * 47.5; otherwise the explicit width, which may be null.
     */
    private Number getWith(final NBaseControl nBaseControl) {
        final Number size = nBaseControl.getSize();
        if (size == null) {
            return nBaseControl.getWidth();
        }
        return this.oneSizeWith * size.doubleValue();
    }

    /**
     * Unbound controls and titles only get their view text as bind text. Bound controls get the
     * field as bind field and bind text, with the control's own data source winning over the map;
     * when neither exists no data source is set.
     */
    private void setDataSource(final NBaseControl nBaseControl, final Control control, final Map<String, NDataSource> dataSourceMap) {
        if (control instanceof BaseDsControl) {
            final BaseDsControl dsControl = (BaseDsControl) control;
            if (this.isNotBindField(nBaseControl)) {
                dsControl.setBindText(this.getLocaleValue(this.language, nBaseControl.getViewText()));
                return;
            }
            final String bindField = nBaseControl.getBindField();
            dsControl.setBindField(bindField);
            dsControl.setBindText(this.getLocaleValue(this.language, bindField));
            if (StringUtils.isNotBlank(nBaseControl.getDataSource())) {
                dsControl.setDataSource(nBaseControl.getDataSource());
                dsControl.setDsType(nBaseControl.getDsType());
            } else if (dataSourceMap.containsKey(bindField)) {
                final NDataSource nDataSource = dataSourceMap.get(bindField);
                dsControl.setDataSource(nDataSource.getDataSource());
                dsControl.setDsType(nDataSource.getDsType());
            }
        }
    }

    /**
     * Titles count as unbound even when a bind field is present; this choice also selects which
     * style defaults apply.
     */
    private boolean isNotBindField(final NBaseControl nBaseControl) {
        if (nBaseControl.isIsTitle()) {
            return true;
        }
        if (StringUtils.isBlank(nBaseControl.getBindField())) {
            return true;
        }
        return false;
    }

    /**
     * Parses a border string of the form "width style color", e.g. "1 solid #000000", and applies
     * it to all four sides; the string needs at least three space-separated parts, and a blank
     * string leaves the border untouched.
     */
    private void setBorder(final NBaseControl nBaseControl, final Control control, final String language) {
        if (control instanceof IBorderSupport) {
            final IBorderSupport borderSupport = (IBorderSupport) control;
            final String borderString = nBaseControl.getBorder();
            if (StringUtils.isNotBlank(borderString)) {
                final String[] split = borderString.split(" ");
                final Border border = Border.newDefault();
                final BorderProp<Number> width = border.getWidth();
                final String with = split[0];
                final String style = split[1];
                final String color = split[2];
                width.setTop(new BigDecimal(with));
                width.setRight(new BigDecimal(with));
                width.setBottom(new BigDecimal(with));
                width.setLeft(new BigDecimal(with));
                final BorderProp<String> borderStyle = border.getStyle();
                borderStyle.setTop(style);
                borderStyle.setRight(style);
                borderStyle.setBottom(style);
                borderStyle.setLeft(style);
                final BorderProp<String> borderColor = border.getColor();
                borderColor.setTop(color);
                borderColor.setRight(color);
                borderColor.setBottom(color);
                borderColor.setLeft(color);
                borderSupport.setBorder(this.getLocaleValue(language, border));
            }
        }
    }

    /**
     * Text gets its view text only when unbound, style values with fallbacks, wrap-line overflow,
     * padding parsed as "top right bottom left", and colours only when one resolves to a non-blank
     * value. Rich text gets its font and an x shift by its left padding.
     */
    private void setText(final NBaseControl nBaseControl, final Control control, final String language) {
        if (control instanceof Text) {
            final Text text = (Text) control;
            if (this.isNotBindField(nBaseControl)) {
                text.setViewText(nBaseControl.getViewText());
            }
            final Number fontSize = this.getFontSize(nBaseControl);
            final String fontName = this.getFontName(nBaseControl);
            // The font size is cut to an int, so a fractional size loses its fraction.
            text.setFontSize(this.getLocaleValue(language, fontSize.intValue()));
            text.setFontName(this.getLocaleValue(language, fontName));
            text.setBold(this.getLocaleValue(language, nBaseControl.isBold()));
            text.setUnderLine(this.getLocaleValue(language, nBaseControl.isUnderLine()));
            text.setItalic(this.getLocaleValue(language, nBaseControl.isItalic()));
            text.setStrike(this.getLocaleValue(language, nBaseControl.isStrike()));
            text.setHorAlignment(this.getLocaleValue(language, this.getHorAlignment(nBaseControl)));
            text.setVerAlignment(this.getLocaleValue(language, this.getVerAlignment(nBaseControl)));
            text.setTextOverFlow("WrapLine");
            final String paddingString = this.getPaddingString(nBaseControl);
            if (StringUtils.isNotBlank(paddingString)) {
                final String[] split = paddingString.split(" ");
                final Padding padding = new Padding();
                padding.setTop(new BigDecimal(split[0]));
                padding.setRight(new BigDecimal(split[1]));
                padding.setBottom(new BigDecimal(split[2]));
                padding.setLeft(new BigDecimal(split[3]));
                text.setPadding(this.getLocaleValue(language, padding));
            }
            final String foreColor = this.getForeColor(nBaseControl);
            if (StringUtils.isNotBlank(foreColor)) {
                text.setForeColor(this.getLocaleValue(language, foreColor));
            }
            final String backColor = this.getBackColor(nBaseControl);
            if (StringUtils.isNotBlank(backColor)) {
                text.setBackColor(this.getLocaleValue(language, backColor));
            }
        }
        if (control instanceof RichText) {
            final String fontName = this.getFontName(nBaseControl);
            final RichText richText = (RichText) control;
            richText.setFontName(this.getLocaleValue(language, fontName));
            final String paddingString = this.getPaddingString(nBaseControl);
            if (StringUtils.isNotBlank(paddingString)) {
                final String[] split = paddingString.split(" ");
                final BigDecimal left = new BigDecimal(split[3]);
                // Moves rich text right by its left padding, converted with
                // KPrintUtil.printPointToLom and divided by 10, minus 2; this reads the x that
                // setControlProp has just set.
                richText.setX(this.getLocaleValue(language, ((Number) richText.getX().getLocaleValue()).doubleValue() + KPrintUtil.printPointToLom(left.doubleValue()) / 10.0 - 2.0));
            }
        }
    }

    /**
     * Uses the control's own alignment; when it is blank, takes the template default for head text
     * if the control is unbound or a title, else the default for bound controls. The other style
     * getters below follow the same rule.
     */
    private String getHorAlignment(final NBaseControl nBaseControl) {
        String horAlignment = nBaseControl.getHorAlignment();
        if (StringUtils.isBlank(horAlignment)) {
            if (this.isNotBindField(nBaseControl)) {
                horAlignment = this.basePropertyBlock.getHeadTextProp().getHorAlignment();
            } else {
                horAlignment = this.basePropertyBlock.getBindControlProp().getHorAlignment();
            }
        }
        return horAlignment;
    }

    /**
     * Same fallback as horizontal alignment: own value, else the head-text or bound-control
     * default.
     */
    private String getVerAlignment(final NBaseControl nBaseControl) {
        String verAlignment = nBaseControl.getVerAlignment();
        if (StringUtils.isBlank(verAlignment)) {
            if (this.isNotBindField(nBaseControl)) {
                verAlignment = this.basePropertyBlock.getHeadTextProp().getVerAlignment();
            } else {
                verAlignment = this.basePropertyBlock.getBindControlProp().getVerAlignment();
            }
        }
        return verAlignment;
    }

    /**
     * A blank result leaves the back colour unset in setText.
     */
    private String getBackColor(final NBaseControl nBaseControl) {
        String backColor = nBaseControl.getBackColor();
        if (StringUtils.isBlank(backColor)) {
            if (this.isNotBindField(nBaseControl)) {
                backColor = this.basePropertyBlock.getHeadTextProp().getBackColor();
            } else {
                backColor = this.basePropertyBlock.getBindControlProp().getBackColor();
            }
        }
        return backColor;
    }

    private String getForeColor(final NBaseControl nBaseControl) {
        String foreColor = nBaseControl.getForeColor();
        if (StringUtils.isBlank(foreColor)) {
            if (this.isNotBindField(nBaseControl)) {
                foreColor = this.basePropertyBlock.getHeadTextProp().getForeColor();
            } else {
                foreColor = this.basePropertyBlock.getBindControlProp().getForeColor();
            }
        }
        return foreColor;
    }

    /**
     * The padding string is four space-separated numbers in the order top, right, bottom, left;
     * setText, grid cells and rich text read it by that index.
     */
    private String getPaddingString(final NBaseControl nBaseControl) {
        String paddingString = nBaseControl.getPadding();
        if (StringUtils.isBlank(paddingString)) {
            if (this.isNotBindField(nBaseControl)) {
                paddingString = this.basePropertyBlock.getHeadTextProp().getPadding();
            } else {
                paddingString = this.basePropertyBlock.getBindControlProp().getPadding();
            }
        }
        return paddingString;
    }

    private String getFontName(final NBaseControl nBaseControl) {
        String fontName = nBaseControl.getFontName();
        if (StringUtils.isBlank(fontName)) {
            if (this.isNotBindField(nBaseControl)) {
                fontName = this.basePropertyBlock.getHeadTextProp().getFontName();
            } else {
                fontName = this.basePropertyBlock.getBindControlProp().getFontName();
            }
        }
        return fontName;
    }

    /**
     * A null or zero font size counts as unset; defaults are cut to int before use.
     */
    private Number getFontSize(final NBaseControl nBaseControl) {
        Number fontSize = nBaseControl.getFontSize();
        if (fontSize == null || fontSize.intValue() == 0) {
            if (this.isNotBindField(nBaseControl)) {
                fontSize = this.basePropertyBlock.getHeadTextProp().getFontSize().intValue();
            } else {
                fontSize = this.basePropertyBlock.getBindControlProp().getFontSize().intValue();
            }
        }
        return fontSize;
    }

    /**
     * Copies only identity and type; positions, sizes and styles are set by the four-argument
     * overload.
     */
    private void setControlProp(final NControl nControl, final Control control) {
        control.setId(nControl.getId());
        control.setParentId(nControl.getParentId());
        control.setKey(nControl.getKey());
        control.setType(nControl.getType());
    }

    /**
     * E.g. height 297 with top and bottom margins of 10 gives a container height of 277.
     */
    private Number getPageContainerHeight(final Paper paper) {
        final Number marginTop = paper.getMarginTop();
        final Number marginBottom = paper.getMarginBottom();
        final Number height = paper.getHeight();
        final double containerHeight = height.doubleValue() - marginTop.doubleValue() - marginBottom.doubleValue();
        return containerHeight;
    }

    /**
     * E.g. width 210 with left and right margins of 10 gives a container width of 190.
     */
    private Number getPageContainerWith(final Paper paper) {
        final Number marginLeft = paper.getMarginLeft();
        final Number marginRight = paper.getMarginRight();
        final Number width = paper.getWidth();
        final double containerWith = width.doubleValue() - marginLeft.doubleValue() - marginRight.doubleValue();
        return containerWith;
    }

    /**
     * Wraps one value under the given language; the same language is also passed as the third
     * constructor argument.
     */
    private <T> LocaleValue<T> getLocaleValue(final String language, final T number) {
        final LocaleValue<T> localeValue = new LocaleValue<T>(language, number, language);
        return localeValue;
    }

    /**
     * Chooses the bean class for a JSON object: any object with a "blockType" key is a layout
     * block; otherwise the "type" value selects the bean class, and anything unrecognised becomes
     * NBaseControl.
     */
    private Class getControlClass(final Map<String, Object> controlMap) {
        if (controlMap.containsKey("blockType")) {
            return NControlBlock.class;
        }
        final String type = (String) controlMap.get("type");
        if (NControlType.IMAGE.equals(type)) {
            return NImage.class;
        }
        if (NControlType.DATA_GRID.equals(type)) {
            return NDataGrid.class;
        }
        if (NControlType.DATA_ROW.equals(type)) {
            return NDataRow.class;
        }
        if (NControlType.DATA_COLUMN.equals(type)) {
            return NDataColumn.class;
        }
        if (NControlType.DATA_CELL.equals(type)) {
            return NDataCell.class;
        }
        if (NControlType.GROUP_CONTAINER.equals(type)) {
            return NGroupControl.class;
        }
        return NBaseControl.class;
    }

    /**
     * Builds a bean of the given class, which needs a public no-argument constructor, from a JSON
     * map; an empty or null map gives null. Fields are filled through their setters and nested
     * objects recurse. The FieldType annotation decides how a field is handled: NOTNULL rejects an
     * empty value, IGNORE skips it, SPECIAL maps a nested object, LIST maps a list, and any other
     * type is set as given.
     */
    public <T> T mapToBean(final Map<String, Object> dataMap, final Class<T> claz) throws Exception {
        if (CollectionUtils.isEmpty(dataMap)) {
            return null;
        }
        final Constructor<T> constructor = claz.getConstructor();
        final T instance = constructor.newInstance();
        final Map<String, Field> fieldMap = this.getAllFields(instance);
        for (final Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            final String fieldName = entry.getKey();
            if (!fieldMap.containsKey(fieldName)) {
                continue;
            }
            final Object value = dataMap.get(fieldName);
            final Field field = entry.getValue();
            final FieldType annotation = field.getAnnotation(FieldType.class);
            if (annotation == null) {
                // Unannotated fields are set only when the value is not empty by
                // ObjectUtils.isEmpty, so empty JSON values leave the bean's default in place.
                if (ObjectUtils.isEmpty(value)) {
                    continue;
                }
                this.setFieldValue(instance, field, value);
            } else {
                if (ObjectUtils.isEmpty(value)) {
                    if (annotation.type() == FieldType.Type.NOTNULL) {
                        // The error names the field and includes the whole JSON map so the
                        // offending object can be found.
                        throw new KDBizException(field.getName() + " is not null " + SerializationUtils.toJsonString(dataMap));
                    }
                    continue;
                } else {
                    final Class<?> target = annotation.target();
                    final FieldType.Type type = annotation.type();
                    if (FieldType.Type.IGNORE == type) {
                        continue;
                    }
                    if (FieldType.Type.SPECIAL == type) {
                        // The value must be a JSON object; the class detected from its content is
                        // used only when it fits the declared target type, otherwise the target
                        // itself is built.
                        Class controlClass = this.getControlClass((Map<String, Object>) value);
                        if (!target.isAssignableFrom(controlClass)) {
                            controlClass = target;
                        }
                        final Object subBean = this.mapToBean((Map<String, Object>) value, controlClass);
                        this.setFieldValue(instance, field, subBean);
                    } else if (FieldType.Type.LIST == type) {
                        // A target of List marks a list of lists, such as pages of blocks, and
                        // each inner object is mapped by its own detected class.
                        if (target == List.class) {
                            final List vList = new ArrayList(10);
                            final List<List<Map<String, Object>>> valueList = (List<List<Map<String, Object>>>) value;
                            for (final List<Map<String, Object>> page : valueList) {
                                final List pageList = new ArrayList(page.size());
                                for (final Map<String, Object> map : page) {
                                    // Null entries in the JSON array are dropped rather than
                                    // mapped.
                                    if (map == null) {
                                        continue;
                                    }
                                    final Class controlClass2 = this.getControlClass(map);
                                    final Object item = this.mapToBean(map, controlClass2);
                                    pageList.add(item);
                                }
                                vList.add(pageList);
                            }
                            this.setFieldValue(instance, field, vList);
                        } else {
                            final List vList = new ArrayList(10);
                            final List<Map<String, Object>> valueList2 = (List<Map<String, Object>>) value;
                            for (final Map<String, Object> map : valueList2) {
                                if (map == null) {
                                    continue;
                                }
                                final Class controlClass2 = this.getControlClass(map);
                                final Object item = this.mapToBean(map, controlClass2);
                                vList.add(item);
                            }
                            this.setFieldValue(instance, field, vList);
                        }
                    } else {
                        this.setFieldValue(instance, field, value);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Calls the JavaBeans setter for the field. The lookup is cached, and PropertyDescriptor
     * requires a matching getter and setter, otherwise it throws. Exceptions from the invocation
     * itself are caught, so a value of the wrong type leaves the field as it was.
     */
    private void setFieldValue(final Object bean, final Field field, final Object value) throws Exception {
        final String methodKey = bean.getClass().toString() + field.getName();
        Method writeMethod = PrintMetaDataConvertUtil.writeMethodCache.get(methodKey);
        if (writeMethod != null) {
            try {
                writeMethod.invoke(bean, value);
            } catch (Exception e2) {
                System.out.println(1);
            }
            return;
        }
        synchronized (PrintMetaDataConvertUtil.class) {
            // Checked again under the lock, so concurrent callers create only one descriptor for a
            // key.
            writeMethod = PrintMetaDataConvertUtil.writeMethodCache.get(methodKey);
            if (writeMethod == null) {
                final PropertyDescriptor propDesc = new PropertyDescriptor(field.getName(), bean.getClass());
                writeMethod = propDesc.getWriteMethod();
                PrintMetaDataConvertUtil.writeMethodCache.put(methodKey, writeMethod);
            }
        }
        try {
            writeMethod.invoke(bean, value);
        } catch (Exception e) {
            System.out.println(1);
        }
    }

    /**
     * Returns the cached, shared name-to-field map for the bean's class; fields of subclasses take
     * precedence over superclass fields with the same name because the walk goes upward and keeps
     * the first one found.
     */
    private Map<String, Field> getAllFields(final Object bean) {
        final String key = bean.getClass().getName();
        Map<String, Field> fieldMap = PrintMetaDataConvertUtil.fieldCache.get(key);
        if (fieldMap != null) {
            return fieldMap;
        }
        synchronized (PrintMetaDataConvertUtil.class) {
            // Checked again under the lock so only one thread builds and stores the map for a
            // class.
            fieldMap = PrintMetaDataConvertUtil.fieldCache.get(key);
            if (fieldMap != null) {
                return fieldMap;
            }
            fieldMap = new HashMap<String, Field>(16);
            for (Class tempClass = bean.getClass(); tempClass != null; tempClass = tempClass.getSuperclass()) {
                final Field[] fields = tempClass.getDeclaredFields();
                for (final Field field : fields) {
                    // Synthetic fields produced by the compiler have no JSON counterpart and are
                    // skipped.
                    if (!field.isSynthetic()) {
                        if (!fieldMap.containsKey(field.getName())) {
                            fieldMap.put(field.getName(), field);
                        }
                    }
                }
            }
            PrintMetaDataConvertUtil.fieldCache.put(key, fieldMap);
            return fieldMap;
        }
    }

    /**
     * Result of converting one template block: its optional head-text label, its body controls,
     * and endX/endY, which start at the block's origin and are moved by the helpers to where its
     * content ends.
     */
    static class ControlBlock {
        private String type;
        private Number endX;
        private Number endY;
        private Text headText;
        private List<Control> body;

        public String getType() {
            return this.type;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public Text getHeadText() {
            return this.headText;
        }

        public void setHeadText(final Text headText) {
            this.headText = headText;
        }

        public List<Control> getBody() {
            return this.body;
        }

        public void setBody(final List<Control> body) {
            this.body = body;
        }

        public Number getEndX() {
            return this.endX;
        }

        public void setEndX(final Number endX) {
            this.endX = endX;
        }

        public Number getEndY() {
            return this.endY;
        }

        public void setEndY(final Number endY) {
            this.endY = endY;
        }
    }

    /**
     * Type names used for the "type" and "blockType" values of template JSON and for the types set
     * on the print controls built here.
     */
    static class NControlType {
        static String PRINT_METADATA;
        static String PAPER;
        static String GROUP_CONTAINER;
        static String TEXT;
        static String IMAGE;
        static String QRCODE;
        static String RICH_TEXT;
        static String HEADER;
        static String FOOTER;
        static String DATA_GRID;
        static String DATA_ROW;
        static String DATA_COLUMN;
        static String DATA_CELL;

        static {
            NControlType.PRINT_METADATA = "PrintMetadata";
            NControlType.PAPER = "Paper";
            NControlType.GROUP_CONTAINER = "GroupContainer";
            NControlType.TEXT = "Text";
            NControlType.IMAGE = "Image";
            NControlType.QRCODE = "QRCode";
            NControlType.RICH_TEXT = "RichText";
            NControlType.HEADER = "Header";
            NControlType.FOOTER = "Footer";
            NControlType.DATA_GRID = "DataGrid";
            NControlType.DATA_ROW = "DataRow";
            NControlType.DATA_COLUMN = "DataColumn";
            NControlType.DATA_CELL = "DataCell";
        }
    }

    /**
     * Where a bound field reads its data: a source path such as "form" or "form.entry" and a
     * source type.
     */
    static class NDataSource {
        static String[] DS_TYPE;
        private String dataSource;
        private String dsType;

        static {
            // getDataSourceMap relies on this order: index 0 is Main, used for the form itself,
            // and index 1 is Entry, used for entries and image fields.
            NDataSource.DS_TYPE = new String[]{"Main", "Entry", "Sys"};
        }

        /**
         * Both values are stored as given, with no checks.
         */
        public NDataSource(final String dataSource, final String dsType) {
            this.dataSource = dataSource;
            this.dsType = dsType;
        }

        public String getDataSource() {
            return this.dataSource;
        }

        public void setDataSource(final String dataSource) {
            this.dataSource = dataSource;
        }

        public String getDsType() {
            return this.dsType;
        }

        public void setDsType(final String dsType) {
            this.dsType = dsType;
        }
    }

}
