/*
 * Serves generated SVG icons for request paths containing /svgs/create_svg or
 * /svgs/create_svg_line. match accepts the path, execute picks the variant from the captured route
 * name, and createSvg reads the color, svg and scale query parameters. It looks up the icon
 * markup, checks and resolves the color, and rewrites the root style and every descendant fill
 * through the three do* helpers. The resulting XML is streamed to the response as image/svg+xml
 * with a 30-day public cache.
 */
package kd.bos.nocode.restapi.service.sys.common;

import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;

import kd.bos.nocode.enums.ColorEnum;
import kd.bos.nocode.restapi.api.DirectRestApiService;
import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.service.util.SvgUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IconServiceQueryImpl implements DirectRestApiService {

    /**
     * Group 1 captures the route name, either create_svg or create_svg_line, which execute
     * switches on.
     */
    private static final String REGEX = "/svgs/(create_svg(_line)?)";
    private static final Pattern PATTERN = Pattern.compile(REGEX);
    // 匹配rgb颜色（#xxxxxx）
    private static final Pattern RGB = Pattern.compile("^#([A-Fa-f0-9]{6})$");
    public static final String STYLE = "style";
    public static final String BACKGROUND_COLOR_PATTERN = "background-color:.*;";

    @Override
    public boolean match(String path) {
        return PATTERN.matcher(path).find();
    }

    @Override
    public void execute(RestApiParam<?> param){
        String url = param.getRequest().getUrl();

        Matcher matcher = PATTERN.matcher(url);
        if (matcher.find()) {
            // The regex can only capture the two names handled below, so the default branch is
            // reached only if the pattern and the cases drift apart.
            String router = matcher.group(1);
            switch (router) {
                case "create_svg":
                    createSvg(param,false);
                    break;
                case "create_svg_line":
                    createSvg(param,true);
                    break;
                default:
                    throw new RestApiException("unknown request");
            }
        } else {
            throw new RestApiException("unknown request");
        }
    }

    /**
     * 生成svg并放置回response输出流中
     * @param param
     * @param isLine 是否线性icon
     */
    private void createSvg(RestApiParam<?> param,boolean isLine){

        // Any of the three parameters may be absent; only scale is guarded here, and a non-numeric
        // scale makes parseDouble throw before the try block.
        String color = StringUtil.cleanXSSContent((String) param.getRequest().getHttpQueryString().get("color"));
        String label = StringUtil.cleanXSSContent((String) param.getRequest().getHttpQueryString().get("svg"));
        String scale = StringUtil.cleanXSSContent((String) param.getRequest().getHttpQueryString().get("scale"));
        Double sc = null;
        if (StringUtil.isNotEmpty(scale)){
            sc = Double.parseDouble(scale);
        }

        ImmutableMap<String, String> map;
        if (!isLine){
            map=SvgUtil.getSvgMap();
        }else {
            map=SvgUtil.getLineSvgMap();
        }
        // An unknown label yields null, which is rejected together with an unknown color name
        // below.
        String svg=map.get(label);
        InputStream in = null;
        ServletOutputStream out = null;
        try {
            ColorEnum c = ColorEnum.DEF;
            // A value starting with # keeps DEF and is used as given, while any other value is
            // treated as a color name that ColorEnum.find must resolve, or the request fails.
            if (!color.startsWith("#")) {
                c = ColorEnum.find(color);
            }
            if (svg==null||c==null){
                throw new RestApiException("unknown svg or color");
            }

            if (c != ColorEnum.DEF) {
                color = c.getValue();
            }
            // Named colors have been swapped for their enum value by this point, so every color
            // must now be exactly # plus six hex digits: #1A2B3C passes, #FFF or 1A2B3C are
            // rejected.
            if (!RGB.matcher(color).matches()){
                throw new RestApiException("invalid color");
            }
            Document document = DocumentHelper.parseText(svg);
            Element root = document.getRootElement();
            // 修改默认icon颜色
            if (!isLine){
                // Filled icons get the color as the root's background and white fills, while line
                // icons keep no background and take the color as their fill; both variants scale
                // to 0.6 unless a line icon gets an explicit scale.
                doAddBackGroundAttribute(color,root);
                doAddScaleAttribute(root,0.6);
                doReplaceFillAttribute(root.elementIterator(),"white");
            }else {
                // 处理线性文件相关
                if (sc!=null){
                    doAddScaleAttribute(root,sc);
                }else {
                    doAddScaleAttribute(root,0.6);
                }
                doReplaceFillAttribute(root.elementIterator(),color);
            }
            String xml = root.asXML();

            // 获取输入流
            in = new ByteArrayInputStream(xml.getBytes());
            // 获取response字节流
            out =  RestApiContext.getResponse().getOutputStream();
            // 设置图片格式为svg
            RestApiContext.getResponse().setContentType("image/svg+xml");
            // 设置过期时间（30天）
            RestApiContext.getResponse().setHeader("Cache-Control", "public,max-age=" + (60 * 60 * 24 * 30));
            // 创建缓冲区
            byte[] buf = new byte[1024];
            int len;
            // 通过循环将读入的图片的内容，写到输出流中
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                out.flush(); // 一定要刷新缓冲区
            }
        }catch (IOException | DocumentException e){
            throw new RestApiException(e);
        }finally {
            // The output stream is closed before the input stream, and close failures are
            // swallowed so they cannot mask an exception thrown from the try block.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * 给style属性添加background-color
     * @param c 颜色（rgb，16进制，#开头）
     * @param root svg内容根元素
     */
    private void doAddBackGroundAttribute(String c, Element root) {
        // With no style or an empty one, the result is just the declaration: an empty style plus
        // #112233 gives "background-color: #112233;". Otherwise a missing trailing semicolon is
        // added first, so "width:10px" becomes "width:10px;background-color: #112233;".
        Attribute style = root.attribute(STYLE);
        String value=null;
        if (style!=null){
            value= style.getValue();
        }
        if (StringUtil.isEmpty(value)){
            value="background-color: "+c+";";
        }else {
            assert value != null;
            if (!value.endsWith(";")){
                value=value+";";
            }
            // 判断是否已经存在背景色
            Pattern pattern = Pattern.compile(BACKGROUND_COLOR_PATTERN);
            Matcher matcher = pattern.matcher(value);
            if (matcher.find()){
                String group = matcher.group();
                value=value.replace(group,"");
            }
            value=value+"background-color: "+c+";";
        }
        root.setAttributeValue(STYLE,value);
    }

    /**
     * 给style属性添加缩放
     * @param root svg内容根元素
     */
    private void doAddScaleAttribute(Element root,double scale) {
        Attribute style = root.attribute(STYLE);
        String value = null;
        if (style!=null){
            value= style.getValue();
        }
        if (StringUtil.isEmpty(value)){
            value= "transform:scale("+scale+");";
        }else {
            assert value != null;
            if (!value.endsWith(";")){
                value=value+";";
            }
            // The scale is always appended and any earlier transform is left in place. For a
            // filled icon, which gets its background first, the style ends as
            // "...background-color: #112233;transform:scale(0.6);".
            value=value+"transform:scale("+scale+");";
        }
        root.setAttributeValue(STYLE,value);
    }

    /**
     * 递归替换所有填色
     * @param iterator
     * @param color
     */
    private void doReplaceFillAttribute(Iterator<Element> iterator,String color) {
        // Walks the tree depth-first from the given iterator, so the element whose children
        // started the walk is itself never changed. Only fill attributes that already exist are
        // overwritten; elements without one keep their inherited fill.
        while (iterator.hasNext()){
            Element e = iterator.next();
            Attribute fill = e.attribute("fill");
            if (fill!=null){
                fill.setValue(color);
            }
            doReplaceFillAttribute(e.elementIterator(),color);
        }
    }


}
