/*
 * Tests card data queries, card and card-schema authorisation, and card schemas by calling the
 * services directly, with no HTTP. Numbers and ids carry the random RUN suffix, so rows left by
 * earlier runs never clash. Tests switch the current user and org with runAs. administrator()
 * restores the admin user and root org after each test, so a switch never carries into the next
 * one.
 */
package kd.bos.nocode.restapi.service.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.service.card.impl.DefaultQuery;
import kd.bos.nocode.restapi.service.card.impl.FormEntryQuery;
import kd.bos.nocode.restapi.service.card.impl.FormListQuery;
import kd.bos.nocode.restapi.service.card.impl.OperationEntryQuery;
import kd.bos.nocode.restapi.service.card.impl.StatisticsQuery;
import kd.bos.nocode.restapi.service.card.impl.WfStatQuery;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaAuthService;
import kd.bos.nocode.restapi.service.cardschema.CardSchemaService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Card data queries, card and card-schema authorisation and card schemas, against the PostgreSQL of stubs/postgres.sh. */
class CardServicesTest {

    /**
     * Eight random characters shared by all tests of one run.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void database() throws Exception {
        assertEquals(0, new ProcessBuilder("bash", "stubs/postgres.sh").inheritIO().start().waitFor());
    }

    @AfterEach
    void administrator() {
        // Runs after every test, failed ones included, so a runAs inside a test never leaks.
        runAs(RequestContext.ADMIN_USER_ID, RequestContext.ROOT_ORG_ID);
    }

    /**
     * Sets the user and org that the services read from RequestContext as the current ones.
     */
    private static void runAs(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /**
     * kv alternates field names and values; an odd count throws ArrayIndexOutOfBoundsException at
     * the last name. The object is saved at once and returned so its primary key can be read.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static long user(String number) {
        // Only the number carries RUN; the cast needs the saved primary key to be a Long.
        return (long) save("bos_user", "number", number + RUN, "name", "用户" + number).getPkValue();
    }

    private static long org(String number) {
        return (long) save("bos_org", "number", number + RUN, "name", "部门" + number, "parent", RequestContext.ROOT_ORG_ID).getPkValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void formAndOperationEntriesReturnFormsInTheCardsOrderWithMenuImages() {
        String app = "app" + RUN;
        DynamicObject bizApp = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        bizApp.set("id", app);
        bizApp.set("number", app);
        DynamicObject menu = bizApp.getDynamicObjectCollection("menus").addNew();
        // Only fb gets a menu, and its parameter holds the image.
        menu.set("formid", "fb" + RUN);
        menu.set("parameter", "{\"image\":\"order.svg\"}");
        SaveServiceHelper.save(new DynamicObject[]{bizApp});
        for (String form : new String[]{"fa" + RUN, "fb" + RUN, "fc" + RUN}) {
            // Three enabled forms in the app; fc is stored but left out of the card's form list.
            save("bos_formmeta", "id", form, "number", form, "name", "表单" + form, "bizappid", app, "enabled", true);
        }
        // The card lists fb before fa, so the expected order is the card's, not the ids' own
        // order.
        Map<String, Object> config = Map.of("formList", List.of(Map.of("formId", "fb" + RUN), Map.of("formId", "fa" + RUN)));

        // Both entry queries must give the same answer: the listed forms in card order, fc absent,
        // each with name, app id and its menu image.
        for (CardDataQuery query : new CardDataQuery[]{new FormEntryQuery(), new OperationEntryQuery()}) {
            List<Map<String, Object>> forms = (List<Map<String, Object>>) query.execute(config).get("formInfos");
            assertEquals(List.of("fb" + RUN, "fa" + RUN), forms.stream().map(f -> f.get("id")).collect(Collectors.toList()));
            assertEquals("表单fb" + RUN, forms.get(0).get("name"));
            assertEquals(app, forms.get(0).get("bizappid"));
            assertEquals("order.svg", forms.get(0).get("image"));
            // fa has no menu, so its image is an empty string, not null.
            assertEquals("", forms.get(1).get("image"), "a form without a menu has no image");
        }
    }

    @Test
    void formListStatisticsAndUnknownCardsCarryNoQueryData() {
        // their data is read by the card services themselves
        Map<String, Object> config = Map.of("formList", List.of(Map.of("formId", "f1")));
        assertTrue(new FormListQuery().execute(config).isEmpty());
        assertTrue(new StatisticsQuery().execute(config).isEmpty());
        assertTrue(new DefaultQuery().execute(config).isEmpty());
    }

    @Test
    void workflowCountsAreTheCurrentUsersTasksAndProcesses() {
        long me = user("wf");
        long other = user("wf2");
        // me started two processes, one running and one ended; the other user's running process
        // must not count.
        long inst = (long) save("wf_procinst", "starterid", me, "ended", false).getPkValue();
        save("wf_procinst", "starterid", me, "ended", true);
        save("wf_procinst", "starterid", other, "ended", false);
        // On the running process me has two open tasks and one handled; the other user's open task
        // must not count.
        save("wf_task", "procinstid", inst, "assigneeid", me, "handled", false);
        save("wf_task", "procinstid", inst, "assigneeid", me, "handled", false);
        save("wf_task", "procinstid", inst, "assigneeid", me, "handled", true);
        save("wf_task", "procinstid", inst, "assigneeid", other, "handled", false);

        runAs(me, RequestContext.ROOT_ORG_ID);
        // Expected: toHandle 2, handled 1, toApply 1 (the running process me started), applyed 1
        // (the ended one). The literals box to Integer, so the counts must be Integers for the
        // maps to be equal.
        assertEquals(Map.of("toHandle", 2, "handled", 1, "toApply", 1, "applyed", 1), new WfStatQuery().execute(Map.of()));
    }

    @Test
    @SuppressWarnings("unchecked")
    void cardsAreSeenByAssignedUsersAndOrganisationsOnly() {
        long inUser = user("cu");
        long outUser = user("co");
        long inOrg = org("cg");
        long outOrg = org("cx");
        // Two cards of different types, so the stat-card query can be told apart from the
        // permitted-id query.
        long stat = (long) save("bos_nocode_card", "title", "统计" + RUN, "type", "STATISTICS").getPkValue();
        long entry = (long) save("bos_nocode_card", "title", "入口" + RUN, "type", "APP_ENTRY").getPkValue();
        CardAuthService auth = CardAuthService.create();
        for (long card : new long[]{stat, entry}) {
            // assignUsers runs twice per card; the second call replaces outUser with inUser.
            auth.assignUsers(card, Set.of(outUser));
            auth.assignUsers(card, Set.of(inUser));
            auth.assignOrgs(card, Set.of(inOrg));
        }

        // outUser in outOrg is neither assigned nor in an assigned org, so sees no card.
        runAs(outUser, outOrg);
        assertTrue(auth.getCurrentUserPermittedCardIds().isEmpty(), "reassigning drops the earlier users");
        assertEquals(0, auth.getPermittedStatCards().length);
        // An assigned user sees both cards whatever the org; an unassigned user sees them through
        // inOrg.
        runAs(inUser, outOrg);
        assertEquals(Set.of(stat, entry), auth.getCurrentUserPermittedCardIds());
        runAs(outUser, inOrg);
        assertEquals(Set.of(stat, entry), auth.getCurrentUserPermittedCardIds());
        // Only the STATISTICS card comes back as a stat card.
        DynamicObject[] statCards = auth.getPermittedStatCards();
        assertEquals(List.of("统计" + RUN), Arrays.stream(statCards).map(c -> c.getString("title")).collect(Collectors.toList()));

        Map<String, Object> assignedUser = auth.getAssignUsers(stat).get(0);
        assertEquals("cu" + RUN, assignedUser.get("number"));
        // An assigned org is reported with id, name and number only; the name has no RUN suffix.
        assertEquals(Map.of("id", inOrg, "name", "部门cg", "number", "cg" + RUN), auth.getAssignOrgs(stat).get(0));
        // An empty set clears the org assignment.
        auth.assignOrgs(stat, Set.of());
        assertTrue(auth.getAssignOrgs(stat).isEmpty());
    }

    @Test
    void cardSchemasAreSeenByAssignedUsersAndOrganisationsOnly() {
        long inUser = user("su");
        long outUser = user("so");
        long inOrg = org("sg");
        long outOrg = org("sx");
        // hashCode % 1_000_000 lies between -999999 and 999999, so Math.abs cannot overflow and
        // the id falls in 9000000..9999999; a hash of -1234567 gives 9234567. No schema row is
        // saved; authorisation is given by id alone.
        long schema = 9_000_000L + Math.abs(RUN.hashCode() % 1_000_000);
        CardSchemaAuthService auth = CardSchemaAuthService.create();
        auth.assignUsers(schema, Set.of(inUser));
        auth.assignOrgs(schema, Set.of(inOrg));

        runAs(outUser, outOrg);
        assertTrue(auth.getCurrentUserPermittedSchemaIds().isEmpty());
        runAs(inUser, outOrg);
        assertEquals(Set.of(schema), auth.getCurrentUserPermittedSchemaIds());
        runAs(outUser, inOrg);
        assertEquals(Set.of(schema), auth.getCurrentUserPermittedSchemaIds());
        assertEquals("su" + RUN, auth.getAssignUsers(schema).get(0).get("number"));
        assertEquals("sg" + RUN, auth.getAssignOrgs(schema).get(0).get("number"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void cardSchemasStartWithAnActiveDefaultAndAreCopiedActivatedAndGuarded() {
        long me = user("sc");
        long other = user("sd");
        runAs(me, RequestContext.ROOT_ORG_ID);
        CardSchemaService service = CardSchemaService.create();

        // A user with no schema gets one default schema, active, owned by and created by that
        // user.
        List<Map<String, Object>> schemas = service.getCardSchemas(me);
        assertEquals(1, schemas.size());
        assertEquals("默认视图", schemas.get(0).get("name"));
        assertEquals(true, schemas.get(0).get("active"));
        assertEquals(true, schemas.get(0).get("owner"));
        long defaultId = (long) schemas.get(0).get("id");
        assertEquals(me, ((Map<String, Object>) schemas.get(0).get("creater")).get("id"));
        // One card container in the default schema, at x 1, y 2 with w 3, h 4.
        save("bos_nocode_cardcontainer", "cardId", 77L, "schemaId", defaultId, "x", 1, "y", 2, "w", 3, "h", 4);

        // Ids are passed as strings; the checks below expect the copy to carry its source's
        // containers.
        DynamicObject copy = service.copyCardSchema(Map.of("copySchemaId", String.valueOf(defaultId), "name", "副本"));
        long copyId = copy.getLong("id");
        DynamicObject[] cards = BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "cardId,x,w", new QFilter("schemaId", "=", copyId).toArray());
        assertEquals(1, cards.length);
        assertEquals(77L, cards[0].getLong("cardId"));
        assertEquals(3, cards[0].getInt("w"));

        // Activating the copy deactivates the default. The names are collected with toMap, which
        // would throw if two schemas shared a name.
        service.updateCardSchema(Map.of("id", String.valueOf(copyId), "active", true, "name", "我的视图"));
        assertEquals(copyId, service.getActiveSchemaId(me));
        Map<Object, Object> active = service.getCardSchemas(me).stream().collect(Collectors.toMap(s -> s.get("name"), s -> s.get("active")));
        assertEquals(Map.of("默认视图", false, "我的视图", true), active);

        // Another user may neither update nor copy the schema, and existCardSchema answers false
        // for that user.
        runAs(other, RequestContext.ROOT_ORG_ID);
        assertThrows(RestApiException.class, () -> service.updateCardSchema(Map.of("id", String.valueOf(copyId), "name", "x")));
        assertThrows(RestApiException.class, () -> service.copyCardSchema(Map.of("copySchemaId", String.valueOf(copyId), "name", "x")));
        assertFalse(service.existCardSchema(other, copyId));

        // Delete runs while the context still names the other user; afterwards the schema is gone
        // for its owner and its containers are removed.
        service.deleteCardSchema(copyId);
        assertFalse(service.existCardSchema(me, copyId));
        assertEquals(0, BusinessDataServiceHelper.load("bos_nocode_cardcontainer", "id", new QFilter("schemaId", "=", copyId).toArray()).length);
    }
}
