/*
 * Builds a filtered contact query over a phone book's partitioned contact tables in PostgreSQL.
 * getContactSelect drives the work. It lists the existing partitions, then parses the filter
 * string through MongoFilter. During parsing, special field names are rewritten into raw SQL, and
 * hashtag and campaign lists are gathered into a PhoneBookFilter. Those lists then become join
 * clauses and per-partition exclusion subqueries. Everything is collected in a RequestData: where
 * clauses each get their bind values appended right after them, so the binds follow the order of
 * the "?" placeholders. The caller fills SELECT_CONTACTS_SQL through RequestData.format. Each
 * query method opens its own connection from the inherited data source.
 */
package upm.smsplatform.mobius.commons.dao;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.commons.jdbc.SimpleDbDao;
import upm.smsplatform.mobius.commons.utils.MongoFilter;

public class MobiusCommonsDaoImpl extends SimpleDbDao implements MobiusCommonsDao {
    private final Logger logger = LogManager.getLogger(this.getClass().getName());
    /**
     * to_regclass yields null for a relation that does not exist, so part_exists is true only for
     * an existing table; the table name is formatted into the text, not bound.
     */
    private static final String SELECT_CHECK_PARTITION_EXISTS_SQL = "SELECT to_regclass('%s') is not null as part_exists";
    /**
     * RequestData.format fills the six placeholders in this order: with clause, from subquery,
     * joins, where, order by, limit. The columns are read from alias t, the union of the partition
     * tables.
     */
    private static final String SELECT_CONTACTS_SQL = "%s\n" +
            "select\n" +
            "    t.contact_id,\n" +
            "    t.phone_number,\n" +
            "    t.state,\n" +
            "    t.tz,\n" +
            "    t.first_name,\n" +
            "    t.last_name,\n" +
            "    t.gender,\n" +
            "    t.custom_1,\n" +
            "    t.custom_2,\n" +
            "    t.custom_3,\n" +
            "    t.birthday,\n" +
            "    t.opt_in_data\n" +
            "from (%s) t\n" +
            "%s\n" +
            "%s\n" +
            "%s\n" +
            "%s";
    /**
     * One branch of the from union per partition table.
     */
    private static final String SELECT_CONTACTS_PARTITION_SQL = "select c.*\n" +
            "from %s c";
    /**
     * Rows lacking a schema or a country are filtered out, so such a phone book yields no row at
     * all.
     */
    private static final String SELECT_PHONE_BOOK_DETAILS_SQL = "select\n" +
            "    a.schema_name,\n" +
            "    b.country_id\n" +
            "from phone_book b\n" +
            "left join account a on a.customer_id = b.customer_id\n" +
            "where b.phone_book_id = ? and a.schema_name is not null and b.country_id is not null";
    /**
     * For each hashtag it derives a table name: contact_h, the country id, an underscore, then the
     * hex of hashtextextended(hashtag, 0) left-padded to 16 digits. For example, hex 1a2b becomes
     * 0000000000001a2b. Only hashtags whose table exists in the given schema are kept. Binds are
     * the hashtag array, the schema, then the country.
     */
    private static final String SELECT_CONTACT_HASHTAG_TABLES_SQL = "select\n" +
            "    t.tablename,\n" +
            "    h.hashtag\n" +
            "from (select unnest(?::text[]) as hashtag) h\n" +
            "left join pg_tables t on t.schemaname = ?\n" +
            "    and t.tablename = 'contact_h' || ? || '_' || right('0000000000000000' || to_hex(hashtextextended(h.hashtag, 0)), 16)\n" +
            "where t.tablename is not null";
    /**
     * A campaign's partition id is campaign_id / 1000 in integer division, so campaign 12345 falls
     * in partition 12. Campaigns with no partition or an archived one drop out, and the remaining
     * ids are aggregated in sorted order per partition name.
     */
    private static final String SELECT_CONTACT_PARTITIONS_SQL = "select\n" +
            "    mobius.get_partition_name_by_partition_id('message', p.partition_id) as partition_name,\n" +
            "    array_agg(c.campaign_id order by c.campaign_id) as campaign_id\n" +
            "from mobius.campaign c\n" +
            "left join mobius.campaign_partition p on p.partition_id = c.campaign_id / 1000\n" +
            "where p.partition_id is not null and not p.archived and c.campaign_id = any(?)\n" +
            "group by partition_name";

    public MobiusCommonsDaoImpl(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException {
        final ArrayList<String> result = new ArrayList<>();
        try (Connection connection = this.dataSource.getConnection()) {
            // One partition per started million of contactIdSeq, via ceiling division: 2500000
            // gives (2500000 + 999999) / 1000000 = 3, so parts 0 to 2 are checked. A value of 0 or
            // less checks none.
            for (int part = 0; part < (contactIdSeq + 999999) / 1000000; part++) {
                // The phone book id is padded to four digits and the part to three; phone book 12,
                // part 1 gives contact_0012001.
                String contactTable = String.format("contact_%04d%03d", phoneBookId, part);
                try (PreparedStatement stmt = connection.prepareStatement(String.format(SELECT_CHECK_PARTITION_EXISTS_SQL, contactTable))) {
                    try (ResultSet rs = stmt.executeQuery()) {
                        // The loop stops at the first missing part, so the result is the unbroken
                        // run starting from part 0. Later tables are not looked at.
                        if (rs.next() && rs.getBoolean("part_exists")) {
                            result.add(contactTable);
                        } else {
                            logger.debug("partition does not exist {}", contactTable);
                            break;
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // The error is logged here and rethrown unchanged to the caller.
            this.logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    @Override
    public String getSelectContactSql() {
        // This is the template whose placeholders RequestData.format fills.
        return SELECT_CONTACTS_SQL;
    }

    /**
     * Returns join clauses in a fixed order. First comes the cc join to the country contact table,
     * then i0 onward for included hashtags, then e0 onward for excluded ones. The i and e indexes
     * match the list positions that getPhoneBookFilter used when writing its where text. With no
     * hashtags at all the list is empty, with no cc join either.
     */
    public ArrayList<String> getContactHashtagJoin(int phoneBookId, ArrayList<String> includeHashtags, ArrayList<String> excludeHashtags) throws SQLException {
        final ArrayList<String> result = new ArrayList<>();
        ArrayList<String> all = new ArrayList<>();
        if (includeHashtags != null) {
            all.addAll(includeHashtags);
        }
        if (excludeHashtags != null) {
            all.addAll(excludeHashtags);
        }
        // With no hashtags the method returns before any database access.
        if (all.isEmpty()) {
            return result;
        }
        String customerSchema = null;
        // -1 marks that no phone book row was found.
        int countryId = -1;
        try (Connection connection = this.dataSource.getConnection()) {
            PreparedStatement stmt = connection.prepareStatement(SELECT_PHONE_BOOK_DETAILS_SQL);
            stmt.setInt(1, phoneBookId);
            ResultSet rs = stmt.executeQuery();
            // With no matching row, the schema stays null and the country stays -1 for the lookups
            // below.
            if (rs.next()) {
                customerSchema = rs.getString("schema_name");
                countryId = rs.getInt("country_id");
            }
            // Closing a statement closes its result set too.
            stmt.close();
            stmt = connection.prepareStatement(SELECT_CONTACT_HASHTAG_TABLES_SQL);
            stmt.setArray(1, connection.createArrayOf("VARCHAR", all.toArray()));
            // A null schema makes schemaname = null match nothing in pg_tables, so no hashtag
            // resolves to a table.
            stmt.setString(2, customerSchema);
            stmt.setInt(3, countryId);
            rs = stmt.executeQuery();
            // The map is keyed by hashtag, so a hashtag listed twice (or in both lists) maps to
            // the same single table.
            HashMap<String,String> hashtagTables = new HashMap<>();
            while (rs.next()) {
                hashtagTables.put(rs.getString("hashtag"), rs.getString("tablename"));
            }
            stmt.close();
            // An included hashtag with no table is joined to a single row whose contact_id is
            // null. Its i<n>.contact_id is not null test then fails for every contact.
            if (includeHashtags != null) {
                for (int i = 0; i < includeHashtags.size(); i++) {
                    String tableName = hashtagTables.get(includeHashtags.get(i));
                    if (tableName != null && customerSchema != null) {
                        result.add(String.format("left join %s.%s i%s on i%s.contact_id = cc.contact_id", customerSchema, tableName, i,i));
                    } else {
                        result.add(String.format("left join (select null::bigint as contact_id) i%s on i%s.contact_id = cc.contact_id", i,i));
                    }
                }
            }
            if (excludeHashtags != null) {
                for (int i = 0; i < excludeHashtags.size(); i++) {
                    String tableName = hashtagTables.get(excludeHashtags.get(i));
                    // An excluded hashtag with no table is joined to a single row with contact_id
                    // 0. Its e<n>.contact_id is null test then holds for every contact whose
                    // cc.contact_id is not 0.
                    if (tableName == null) {
                        result.add(String.format("left join (select 0::bigint as contact_id) e%s on e%s.contact_id = cc.contact_id", i,i));
                    } else {
                        result.add(String.format("left join %s.%s e%s on e%s.contact_id = cc.contact_id", customerSchema, tableName, i,i));
                    }
                }
            }
            // The cc join is inserted at index 0 because every hashtag join refers to
            // cc.contact_id. Without a schema or country, a one-row table with contact_id 0 is
            // joined to every contact instead.
            if (customerSchema != null && countryId != -1) {
                result.add(0, String.format("left join %s.contact_c%s cc on t.phone_number = cc.phone_number", customerSchema, countryId));
            } else {
                result.add(0, "left join (select 0 as contact_id) cc on 1=1");
            }
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    @Override
    public HashMap<String, Array> getPartitionsByCampaignIds(ArrayList<Integer> campaignIds) throws SQLException {
        // Maps each message partition name to the sorted array of its campaign ids.
        // getContactSelect binds each array into that partition's exclusion subquery.
        HashMap<String,Array> result = new HashMap<>();
        try (Connection connection = this.dataSource.getConnection()) {
            PreparedStatement stmt = connection.prepareStatement(
                    SELECT_CONTACT_PARTITIONS_SQL
            );
            stmt.setArray(1, connection.createArrayOf("INTEGER", campaignIds.toArray()));
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                result.put(rs.getString("partition_name"), rs.getArray("campaign_id"));
            }
            stmt.close();
        } catch (SQLException e) {
            this.logger.error("DAO error.", e);
            throw e;
        }
        return result;
    }

    /**
     * Holds the SQL fragments and the positional binds of one contact query. The fields are
     * package-private so that getContactSelect can write to them directly. A null from, orderBy or
     * limit renders as empty text.
     */
    public static class RequestData {
        ArrayList<String> with = new ArrayList<>();
        String from;
        ArrayList<String> join = new ArrayList<>();
        ArrayList<String> where = new ArrayList<>();
        String orderBy;
        String limit;
        ArrayList<Object> binds = new ArrayList<>();

        /**
         * Entries in with are joined by commas. Where entries are joined by "and" after a single
         * "where"; for example, ["a", "b"] renders as "where a" and "and b" on two lines. An empty
         * list leaves its placeholder blank.
         */
        public String format(String format) {
            return String.format(
                format,
                    with.isEmpty() ? "" : "with " + String.join(",\n", this.with) + "\n",
                    this.from != null ? this.from : "",
                    join.isEmpty() ? "" : String.join("\n", this.join),
                    where.isEmpty() ? "" : "where " + String.join("\nand ", this.where),
                    this.orderBy != null ? this.orderBy : "",
                    this.limit != null ? this.limit : ""
            );
        }

        /**
         * The getters return the live lists, so a caller may append to them before calling format.
         */
        public ArrayList<String> getWith() {
            return this.with;
        }

        public ArrayList<String> getJoin() {
            return this.join;
        }

        public ArrayList<String> getWhere() {
            return this.where;
        }

        public ArrayList<Object> getBinds() {
            return this.binds;
        }
    }

    /**
     * Holds the result of parsing a filter: the rewritten filter tree, plus the hashtags, campaign
     * ids and global stop list timestamp gathered from special fields during the rewrite.
     */
    public static class PhoneBookFilter {
        MongoFilter.MongoFilterItem filter;
        ArrayList<String> includeHashtags = new ArrayList<>();
        ArrayList<String> excludeHashtags = new ArrayList<>();
        ArrayList<Integer> excludeCampaigns = new ArrayList<>();
        String globalStopListTs;

        public String getGlobalStopListTs() {
            return globalStopListTs;
        }

        public void setGlobalStopListTs(String globalStopListTs) {
            this.globalStopListTs = globalStopListTs;
        }
    }

    /**
     * An amount and its PostgreSQL interval unit word, used to build binds such as "7 days".
     */
    public static class Interval {
        final int val;
        final String unit;

        public Interval(int val, String unit) {
            this.val = val;
            this.unit = unit;
        }

        public int getVal() {
            return val;
        }

        public String getUnit() {
            return unit;
        }
    }

    /**
     * The last character picks the unit: 'h' means hours, and anything else means days. The rest
     * of the text is the number, so "12h" gives 12 hours and "7d" gives 7 days.
     */
    private static Interval getIntervalFromText(String text) {
        String unit = "days";
        if (text.charAt(text.length()-1) == 'h') {
            unit = "hours";
        }
        int val = Integer.parseInt(text.substring(0, text.length()-1));
        return new Interval(val, unit);
    }

    private PhoneBookFilter getPhoneBookFilter(String filterStr) throws MongoFilter.MongoFilterException {
        if (logger.isDebugEnabled()) {
            this.logger.debug("filterStr: {}", filterStr);
        }
        PhoneBookFilter result = new PhoneBookFilter();
        // A blank filter string returns an empty PhoneBookFilter whose filter tree is null, so
        // getContactSelect adds no filter clause.
        if (StringUtils.isBlank(filterStr)) {
            return result;
        }
        // Maps the plain field names a filter may use to the quoted columns of alias t;
        // MongoFilter takes this map when parsing.
        HashMap<String,String> columnMap = new HashMap<>() {{
            put("contact_id", "t.\"contact_id\"");
            put("phone_number", "t.\"phone_number\"");
            put("state", "t.\"state\"");
            put("tz", "t.\"tz\"");
            put("first_name", "t.\"first_name\"");
            put("last_name", "t.\"last_name\"");
            put("gender", "t.\"gender\"");
            put("custom_1", "t.\"custom_1\"");
            put("custom_2", "t.\"custom_2\"");
            put("custom_3", "t.\"custom_3\"");
            put("opt_in_data", "t.\"opt_in_data\"");
            put("birthday", "t.\"birthday\"");
        }};

        result.filter = MongoFilter.processMangoFilterString(filterStr, columnMap);
        // Each comparison is passed to the lambda, which returns either a raw SQL replacement or
        // the item itself. Special names also append to result's lists, so the order of the walk
        // decides the hashtag alias numbers.
        result.filter = MongoFilter.mongoFilterMapComparison(result.filter, i -> {
            MongoFilter.FilterComparison item = (MongoFilter.FilterComparison) i;
            // "48h" binds "48 hours", which keeps contacts clicked within the last 48 hours. An
            // empty value becomes the no-op "1 = 1".
            if (item.getName().equals("clicked")) {
                final String itemValue = (String) item.getValue();
                if (!itemValue.isEmpty()) {
                    final Interval interval = getIntervalFromText(itemValue);
                    return new MongoFilter.MongoRaw() {{
                        setText("t.last_click_ts >= now() - (?)::interval");
                        setBinds(new Object[]{String.format("%d %s", interval.getVal(), interval.getUnit())});
                    }};
                } else {
                    return new MongoFilter.MongoRaw() {{
                        setText("1 = 1");
                        setBinds(new Object[0]);
                    }};
                }
            }
            // This keeps contacts never reached by a campaign, or last reached before the
            // interval; an empty value is a no-op.
            if (item.getName().equals("campaign")) {
                final String itemValue = (String) item.getValue();
                if (!itemValue.isEmpty()) {
                    final Interval interval = getIntervalFromText(itemValue);
                    return new MongoFilter.MongoRaw() {{
                        setText("t.last_campaign_ts is null or t.last_campaign_ts < now() - (?)::interval");
                        setBinds(new Object[]{String.format("%d %s", interval.getVal(), interval.getUnit())});
                    }};
                } else {
                    return new MongoFilter.MongoRaw() {{
                        setText("1 = 1");
                        setBinds(new Object[0]);
                    }};
                }
            }
            // The suffix 'h' multiplies by 3600 and 'm' by 60, and any other suffix counts as
            // seconds. So "2m" binds 120 and "30s" binds 30. A contact passes when its delta is
            // null or above that number.
            if (item.getName().equals("speed")) {
                String itemValue = (String) item.getValue();
                int value = Integer.parseInt(itemValue.substring(0, itemValue.length() - 1));
                int seconds = switch (itemValue.charAt(itemValue.length() - 1)) {
                    case 'h' -> value * 60 * 60;
                    case 'm' -> value * 60;
                    default -> value;
                };
                return new MongoFilter.MongoRaw() {{
                    setText("t.last_click_submit_delta IS NULL OR t.last_click_submit_delta > (?)");
                    setBinds(new Object[]{seconds});
                }};
            }
            // Same interval parsing as clicked, with no empty-value branch: "30d" binds "30 days"
            // and keeps timestamps from the last 30 days. The next two fields work the same way.
            if (item.getName().equals("last_mnp_ts")) {
                final String itemValue = (String) item.getValue();
                final Interval interval = getIntervalFromText(itemValue);
                return new MongoFilter.MongoRaw() {{
                    setText("t.last_mnp_ts >= now() - (?)::interval");
                    setBinds(new Object[]{String.format("%d %s", interval.getVal(), interval.getUnit())});
                }};
            }
            if (item.getName().equals("last_dnc_ts")) {
                final String itemValue = (String) item.getValue();
                final Interval interval = getIntervalFromText(itemValue);
                return new MongoFilter.MongoRaw() {{
                    setText("t.last_dnc_ts >= now() - (?)::interval");
                    setBinds(new Object[]{String.format("%d %s", interval.getVal(), interval.getUnit())});
                }};
            }
            if (item.getName().equals("last_hlr_ts")) {
                final String itemValue = (String) item.getValue();
                final Interval interval = getIntervalFromText(itemValue);
                return new MongoFilter.MongoRaw() {{
                    setText("t.last_hlr_ts >= now() - (?)::interval");
                    setBinds(new Object[]{String.format("%d %s", interval.getVal(), interval.getUnit())});
                }};
            }
            // Each $in hashtag gets alias i<k>, where k is its position in includeHashtags. This
            // matches the loop index in getContactHashtagJoin. Two $in hashtags a and b give
            // "i0.contact_id is not null or i1.contact_id is not null". Other operators leave the
            // text empty.
            if (item.getName().equals("src_hashtags")) {
                ArrayList<String> where = new ArrayList<>();
                if ("$in".equals(item.getOperator())) {
                    for (String c : (ArrayList<String>) item.getValue()) {
                        where.add("i" + result.includeHashtags.size() + ".contact_id is not null");
                        result.includeHashtags.add(c);
                    }

                } else if ("$nin".equals(item.getOperator())) {
                    for (String c : (ArrayList<String>) item.getValue()) {
                        where.add("e" + result.excludeHashtags.size() + ".contact_id is null");
                        result.excludeHashtags.add(c);
                    }
                }
                // A contact needs any one of the $in hashtags and none of the $nin ones.
                return new MongoFilter.MongoRaw() {{
                    setText(String.join("$in".equals(item.getOperator()) ? " or " : " and ", where));
                    setBinds(new Object[0]);
                }};
            }
            // Only $nin collects ids, which later drive the message partition exclusions. The node
            // itself becomes "1=1", so other operators add no condition.
            if (item.getName().equals("campaigns")) {
                if ("$nin".equals(item.getOperator())) {
                    for (Integer c : (ArrayList<Integer>) item.getValue()) {
                        result.excludeCampaigns.add(c);
                    }
                }
                return new MongoFilter.MongoRaw() {{
                    setText("1=1");
                }};
            }

            // Only $lte records the value, as text for the later ::timestamptz bind; the node
            // itself becomes "1=1".
            if (item.getName().equals("global_stop_list_ts")) {
                if ("$lte".equals(item.getOperator())) {
                    result.setGlobalStopListTs(String.format("%s", item.getValue()));
                }
                return new MongoFilter.MongoRaw() {{
                    setText("1=1");
                }};
            }
            // Comparisons without a special name are kept unchanged.
            return item;
        });
        return result;
    }

    @Override
    public RequestData getContactSelect(int customerId, int phoneBookId, int contactIdSeq, String filterStr, Integer random, Integer limit) throws SQLException, MongoFilter.MongoFilterException {
        RequestData result = new RequestData();
        List<String> tables = this.getPartitionsByContactIdSeq(phoneBookId, contactIdSeq);
        if (tables.isEmpty()) {
            return null;
        }
        MobiusCommonsDaoImpl.PhoneBookFilter filter;
        try {
            filter = this.getPhoneBookFilter(filterStr);
        } catch (ClassCastException e) {
            // A special name given a value of the wrong kind, e.g. $in with a single hashtag.
            throw new MongoFilter.MongoFilterException("Invalid filter value.", e);
        }
        // This has to run after getPhoneBookFilter, because the hashtag lists are filled during
        // the filter rewrite.
        result.join = this.getContactHashtagJoin(phoneBookId, filter.includeHashtags, filter.excludeHashtags);
        result.join.add("left join phone_number_device d on t.phone_number = d.phone_number");
        if (!filter.excludeCampaigns.isEmpty()) {
            // One not-exists clause is added per message partition, each bound with that
            // partition's campaign id array. The map's iteration order decides the clause order,
            // but each bind is added right after its clause, so they stay paired.
            HashMap<String, Array> partitions = this.getPartitionsByCampaignIds(filter.excludeCampaigns);
            if (!partitions.isEmpty()) {
                for (Map.Entry<String, Array> entry : partitions.entrySet()) {
                    result.where.add(String.format("(not exists (select 1 from %s m where m.dst_address = t.phone_number and m.campaign_id = any(?)))", entry.getKey()));
                    result.binds.add(entry.getValue());
                }
            }
        }
        // With two tables, the two "select c.* from" branches are joined by "union all" and
        // formatted into the from placeholder.
        result.from = String.join("\nunion all\n", tables.stream().map(i -> String.format(MobiusCommonsDaoImpl.SELECT_CONTACTS_PARTITION_SQL, i)).collect(Collectors.toList()));
        if (filter.filter != null) {
            // The remaining filter tree is rendered to SQL, and its binds are appended in the
            // order it returns them.
            MongoFilter.PGFormatterResult formatterResult = MongoFilter.mongoFilterToString(filter.filter);
            result.where.add(formatterResult.getSql());
            for (Object b : formatterResult.getBind()) {
                result.binds.add(b);
            }
        }
        if (filter.getGlobalStopListTs() != null) {
            result.where.add("( not exists (select 1 from mobius.global_stop_list gl where t.phone_number = gl.phone_number and gl.modify_ts >= (?)::timestamptz))");
            result.binds.add(filter.getGlobalStopListTs());
        }

        // The customer's stop list always applies, and its customerId bind comes last.
        result.where.add("(not exists (select 1 from stop_list sl where t.phone_number = sl.phone_number and sl.customer_id = ?))");
        result.binds.add(customerId);
        // A positive random sorts randomly and, when limit is null or 0, uses random as the limit;
        // random 500 with no limit gives "order by random()" then "limit 500". A negative random
        // only sorts randomly. Zero or null adds no ordering.
        if (random != null) {
            if (random > 0) {
                result.orderBy = "order by random()";
                if (limit == null || limit == 0) {
                    limit = random;
                }
            } else if (random < 0) {
                result.orderBy = "order by random()";
            }
        }
        // A limit of zero or less adds no limit clause.
        if (limit != null && limit > 0) {
            result.limit = String.format("limit %d", limit);
        }
        return result;
    }

}
