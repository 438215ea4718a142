/*
 * Checks that processMangoFilterString parses Mongo-style JSON and that mongoFilterToString writes
 * it as SQL text with ? placeholders and an ordered bind list. The helper passes a field map that
 * renames phone, so both renamed and plainly quoted columns appear. assertSql collapses whitespace
 * before comparing, so only token order counts. The tests cover comparisons, nested logical
 * operators, date operators written as raw SQL, and the messages of the exceptions that bad
 * filters raise.
 */
package upm.smsplatform.mobius.commons.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Mongo-style filters to SQL text and binds. */
class MongoFilterTest {

    static MongoFilter.PGFormatterResult sql(String filter) throws MongoFilter.MongoFilterException {
        // The map replaces the field phone with t."phone_number"; every other name is only
        // double-quoted.
        return MongoFilter.mongoFilterToString(MongoFilter.processMangoFilterString(filter, Map.of("phone", "t.\"phone_number\"")));
    }

    static void assertSql(String expectedSql, List<Object> expectedBinds, String filter) throws Exception {
        MongoFilter.PGFormatterResult result = sql(filter);
        // Runs of whitespace become one space, so layout changes in the generated SQL do not fail
        // the test.
        assertEquals(expectedSql, result.getSql().replaceAll("\\s+", " ").trim(), filter);
        assertEquals(expectedBinds, result.getBind(), filter);
    }

    @Test
    void comparisonsBecomeSqlWithBinds() throws Exception {
        // Sibling keys are joined with and inside parentheses, and bind values keep their JSON
        // type, so 21 stays an Integer.
        assertSql("( \"state\" = ? and \"age\" >= ? )", List.of("NY", 21), "{\"state\": \"NY\", \"age\": {\"$gte\": 21}}");
        assertSql("t.\"phone_number\" != ?", List.of("1"), "{\"phone\": {\"$ne\": \"1\"}}");
        // A null value gives is null or is not null and adds no bind.
        assertSql("\"x\" is null", List.of(), "{\"x\": null}");
        assertSql("\"x\" is not null", List.of(), "{\"x\": {\"$ne\": null}}");
        // $like becomes the case-insensitive ilike, and the pattern is bound unchanged.
        assertSql("\"name\" ilike ?", List.of("J%"), "{\"name\": {\"$like\": \"J%\"}}");
        assertSql("\"state\" in (?, ?)", List.of("NY", "CA"), "{\"state\": {\"$in\": [\"NY\", \"CA\"]}}");
        assertSql("\"age\" not in (?)", List.of(30), "{\"age\": {\"$nin\": [30]}}");
        // Two operators on one field are joined with and.
        assertSql("( \"age\" >= ? and \"age\" < ? )", List.of(18, 65), "{\"age\": {\"$gte\": 18, \"$lt\": 65}}");
    }

    @Test
    void logicalOperatorsNest() throws Exception {
        assertSql("( \"a\" = ? or ( \"b\" < ? and \"c\" > ? ) )", List.of(1, 2, 3),
                "{\"$or\": [{\"a\": 1}, {\"$and\": [{\"b\": {\"$lt\": 2}}, {\"c\": {\"$gt\": 3}}]}]}");
        assertSql("( not ( \"a\" = ? ) )", List.of(1), "{\"$not\": {\"a\": 1}}");
    }

    @Test
    void dateOperatorsBecomeRawSql() throws Exception {
        // $before and $after compare against the bind cast to date.
        assertSql("( \"birthday\" < ?::date )", List.of("2000-01-01"), "{\"birthday\": {\"$before\": \"2000-01-01\"}}");
        assertSql("( \"birthday\" > ?::date )", List.of("2000-01-01"), "{\"birthday\": {\"$after\": \"2000-01-01\"}}");
        // $inDay 3 matches the day and month of the birthday against now plus 3 days and $afterDay
        // against now minus the days; the number goes into the SQL text, so nothing is bound.
        assertSql("( ( date_part('day', \"birthday\") = date_part('day', now() + interval '3 days') )"
                + " and ( date_part('month', \"birthday\") = date_part('month', now() + interval '3 days') ) )",
                List.of(), "{\"birthday\": {\"$inDay\": 3}}");
        assertSql("( ( date_part('day', \"birthday\") = date_part('day', now() - interval '2 days') )"
                + " and ( date_part('month', \"birthday\") = date_part('month', now() - interval '2 days') ) )",
                List.of(), "{\"birthday\": {\"$afterDay\": 2}}");
    }

    @Test
    void badFiltersThrow() {
        // An unknown operator, an empty $or, a non-object inside $and and truncated JSON each
        // raise MongoFilterException with its own message.
        assertEquals("Unknown operator: $foo", assertThrows(MongoFilter.MongoFilterException.class,
                () -> sql("{\"a\": {\"$foo\": 1}}")).getMessage());
        assertEquals("empty logical expression", assertThrows(MongoFilter.MongoFilterException.class,
                () -> sql("{\"$or\": []}")).getMessage());
        assertEquals("invalid expression", assertThrows(MongoFilter.MongoFilterException.class,
                () -> sql("{\"$and\": [1]}")).getMessage());
        assertEquals("JSON parsing error.", assertThrows(MongoFilter.MongoFilterException.class,
                () -> sql("{\"a\": ")).getMessage());
    }
}
