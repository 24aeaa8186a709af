/*
 * Integration tests for FilterVisitor.Parse, which turns a text filter such as title CS 'pie' or
 * (...) into a QFilter over test_filter_order. Two customers and four orders are saved once.
 * rows() sets the order entity type on FilterVisitor.mainEntityType, parses the filter, adds an id
 * filter that limits the query to this run's orders, and returns the matched labels sorted and
 * comma-joined. Each test compares that string for one case: an operator, a date granularity, a
 * reference or an empty value. The last test checks the error messages for malformed filters.
 */
package kd.bos.nocode.restapi.service.query.g;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** List filters written as text, parsed by FilterVisitor into QFilters run on PostgreSQL (entities in test-entities.json). */
class FilterVisitorTest {

    private static final String ORDER = "test_filter_order";
    /** Order ids of this run by label, and back. */
    private static final Map<String, Object> IDS = new HashMap<>();
    /**
     * Reverse of IDS, so query rows, which carry only id, map back to labels r1 to r4.
     */
    private static final Map<Object, String> LABELS = new HashMap<>();
    private static Object acme;
    private static Object beta;

    @BeforeAll
    static void data() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
        acme = customer("Acme Ltd");
        beta = customer("Beta Co");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // r1 lists both customers in customers, r2 lists only acme, r3 has no references or tags,
        // and r4 has only a customer and nulls elsewhere; every expected label list follows from
        // these values.
        order("r1", "apple pie", new BigDecimal("10.5"), f.parse("2024-01-15 10:00:00"), "A", "x,y", acme, acme + "," + beta);
        order("r2", "banana's", new BigDecimal("20"), f.parse("2024-01-16 09:00:00"), "B", "x", beta, String.valueOf(acme));
        order("r3", "cherry tart", new BigDecimal("30"), f.parse("2024-02-01 00:00:00"), "C", null, null, null);
        order("r4", null, null, null, null, null, acme, null);
    }

    private static Object customer(String name) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("test_filter_customer");
        c.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c.getPkValue();
    }

    private static void order(String label, String title, BigDecimal amount, java.util.Date date, String level, String tags,
                              Object customer, String customers) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ORDER);
        o.set("title", title);
        o.set("amount", amount);
        o.set("orderdate", date);
        o.set("level", level);
        o.set("tags", tags);
        o.set("customer", customer);
        o.set("customers", customers);
        SaveServiceHelper.save(new DynamicObject[]{o});
        IDS.put(label, o.getPkValue());
        LABELS.put(o.getPkValue(), label);
    }

    /** The labels of this run's rows that the filter selects. */
    private static String rows(String filter) {
        // Set on each call before Parse, so the parser sees the order entity.
        FilterVisitor.mainEntityType.set(EntityMetadataCache.getDataEntityType(ORDER));
        QFilter qFilter = FilterVisitor.Parse(filter);
        // Limits results to orders saved in this run, so rows left by earlier runs do not change
        // the labels.
        QFilter ofThisRun = new QFilter("id", "in", new ArrayList<>(IDS.values()));
        // The TreeSet sorts the labels, giving a stable string like r1,r2,r3 whatever order the
        // query returns.
        TreeSet<String> labels = new TreeSet<>();
        QueryServiceHelper.query(ORDER, "id", new QFilter[]{qFilter, ofThisRun}).forEach(r -> labels.add(LABELS.get(r.get("id"))));
        return String.join(",", labels);
    }

    @Test
    void andOrWithNestedParenthesesAndQuotedValues() {
        // title CS pie matches r1; amount BQ 20 with level B or C matches r2 (20, B) and r3 (30,
        // C).
        assertEquals("r1,r2,r3", rows("title CS 'pie' or (amount BQ 20 AND (level EQ 'B' OR level eq \"C\"))"));
        // Double quotes keep the apostrophe in banana's as text; customer.name CS Beta matches r2,
        // whose customer is Beta Co.
        assertEquals("r2", rows("title EQ \"banana's\" AND (customer.name CS 'Beta' OR amount LT 0)"));
        // level IN 'A,B' selects r1 and r2, and NC pie drops r1.
        assertEquals("r2", rows("((level IN 'A,B')) AND (title NC 'pie')"));
    }

    @Test
    void eachComparisonOperator() {
        assertEquals("r1", rows("title EQ 'apple pie'"));
        // NQ also matches r4, whose level is null.
        assertEquals("r2,r3,r4", rows("level NQ 'A'"));
        // BT is strict: r1 at exactly 10.5 is excluded.
        assertEquals("r2,r3", rows("amount BT 10.5"));
        assertEquals("r1", rows("amount LT 20"));
        assertEquals("r2,r3", rows("amount BQ 20"));
        assertEquals("r1,r2", rows("amount LQ 20"));
        assertEquals("r1,r3", rows("level IN 'A,C'"));
        // IN accepts a quoted comma list or an unquoted parenthesised list.
        assertEquals("r1,r2", rows("level IN (A,B)"));
        // NI, like NQ, keeps r4 with a null level.
        assertEquals("r2,r3,r4", rows("level NI 'A'"));
        assertEquals("r2", rows("title CS 'an'"));
        // BG with % in the value still matches only cherry tart.
        assertEquals("r3", rows("title BG 'ch%'"));
        // 开头是：前缀匹配（banana's 中间的 a 不算）
        assertEquals("r1", rows("title BG 'a'"));
        // NC also matches r4, whose title is null.
        assertEquals("r1,r3,r4", rows("title NC 'an'"));
    }

    @Test
    void datesCompareByTheDayMonthOrMomentGiven() {
        // A date without time matches the whole day: r1 at 10:00 on 2024-01-15.
        assertEquals("r1", rows("orderdate EQ '2024-01-15'"));
        // A year-month matches the whole month: r1 and r2 are both in January.
        assertEquals("r1,r2", rows("orderdate EQ '2024-01'"));
        assertEquals("r1", rows("orderdate EQ '2024-01-15 10:00:00'"));
        // NQ with a day excludes that day and keeps r4, which has no date.
        assertEquals("r2,r3,r4", rows("orderdate NQ '2024-01-15'"));
        // BT with a day means after the whole day: r1 at 10:00 on the 15th is out, r2 on the 16th
        // is in.
        assertEquals("r2,r3", rows("orderdate BT '2024-01-15'"));
        // LT with a day means before the start of that day, so r2 at 09:00 on the 16th is
        // excluded.
        assertEquals("r1", rows("orderdate LT '2024-01-16'"));
        // 在列表中：各个值分别比较
        assertEquals("r1,r3", rows("orderdate IN ('2024-01-15 10:00:00','2024-02-01')"));
    }

    @Test
    void referencedBillComboAndEmptyValues() {
        // acme is the customer of r1 and r4.
        assertEquals("r1,r4", rows("customer EQ " + acme));
        assertEquals("r1,r2,r4", rows("customer IN (" + acme + "," + beta + ")"));
        // EQ '' matches rows without a customer, which here is only r3.
        assertEquals("r3", rows("customer EQ ''"));
        assertEquals("r1,r2,r4", rows("customer NQ ''"));
        // EQ with no value at all matches the null title of r4.
        assertEquals("r4", rows("title EQ"));
        // 多选：库中的值是所给值的子集时命中
        assertEquals("r1,r2", rows("tags IN 'x,y'"));
        assertEquals("r1,r2", rows("customers IN '" + acme + "," + beta + "'"));
        // The list acme,0 covers r2's stored acme but not r1's acme,beta.
        assertEquals("r2", rows("customers IN '" + acme + ",0'"));
        // An empty filter string parses to null.
        assertNull(FilterVisitor.Parse(""));
    }

    @Test
    void malformedFilterGivesTheVisitorsOwnError() {
        FilterVisitor.mainEntityType.set(EntityMetadataCache.getDataEntityType(ORDER));
        // Dangling AND, unclosed parenthesis, unknown operator, trailing token and unclosed quote
        // must each throw with the message not supported.
        for (String bad : new String[]{"title EQ 'x' AND", "(title EQ 'x'", "title XX 'x'", "title EQ 'x' amount", "title EQ 'x"}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> FilterVisitor.Parse(bad), bad);
            assertEquals("not supported", e.getMessage(), bad);
        }
        // A non-numeric value for a decimal field fails within rows() with a KDException that
        // names the field and the value.
        KDException e = assertThrows(KDException.class, () -> rows("amount BT 'ten'"));
        assertTrue(e.getMessage().contains("field:amount value:ten convert fail"), e.getMessage());
    }
}
