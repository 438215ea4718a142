/*
 * Declares the contact-selection data access: finding a phone book's contact partition tables,
 * building the parts of a filtered contact query with its bind values, grouping campaign ids by
 * message partition, and handing out the query template.
 */
package upm.smsplatform.mobius.commons.dao;

import java.sql.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import upm.smsplatform.mobius.commons.utils.MongoFilter;

public interface MobiusCommonsDao {
    List<String> getPartitionsByContactIdSeq(int phoneBookId, int contactIdSeq) throws SQLException;
    MobiusCommonsDaoImpl.RequestData getContactSelect(int customerId, int phoneBookId, int contactIdSeq, String filterStr, Integer random, Integer limit) throws SQLException, MongoFilter.MongoFilterException;
    HashMap<String, Array> getPartitionsByCampaignIds(ArrayList<Integer> campaignIds) throws SQLException;
    String getSelectContactSql();
}
