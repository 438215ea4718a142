/*
 * Describes one set of click-filtering rules: allow and block lists for ISP, country, device type
 * and subnet, two integer type selectors, and an on/off flag. The same snake_case names appear in
 * @Column and @JsonProperty, so one object can be filled from a database row or from JSON using
 * the same keys. Unknown JSON keys are skipped, and null lists are left out when the object is
 * written back to JSON.
 */
package upm.smsplatform.mobius.shortlink.dao.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import upm.commons.jdbc.annotation.Column;

/**
 * ignoreUnknown lets JSON that has extra keys still deserialize instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BotFilter implements Serializable {

    /**
     * A missing key means false. Being primitive, the flag is always written out, even under
     * NON_NULL.
     */
    @Column(name = "has_bot_filter")
    @JsonProperty("has_bot_filter")
    boolean hasBotFilter;
    /**
     * Each list stays null when its key is absent, which differs from an empty list, so code
     * reading these lists must handle both.
     */
    @Column(name = "blocked_isp")
    @JsonProperty("blocked_isp")
    List<String> blockedIsp;
    @Column(name = "allowed_isp")
    @JsonProperty("allowed_isp")
    List<String> allowedIsp;
    @Column(name = "blocked_country")
    @JsonProperty("blocked_country")
    List<String> blockedCountry;
    @Column(name = "allowed_country")
    @JsonProperty("allowed_country")
    List<String> allowedCountry;
    /**
     * Absent values read as 0, and both ints are always serialized because primitives are never
     * null.
     */
    @Column(name = "isp_type")
    @JsonProperty("isp_type")
    int ispType;
    @Column(name = "country_type")
    @JsonProperty("country_type")
    int countryType;
    @Column(name = "allowed_device_type")
    @JsonProperty("allowed_device_type")
    List<String> allowedDeviceType;
    @Column(name = "blocked_device_type")
    @JsonProperty("blocked_device_type")
    List<String> blockedDeviceType;
    /**
     * Entries are kept as plain strings; no subnet parsing happens in this class.
     */
    @Column(name = "blocked_subnet")
    @JsonProperty("blocked_subnet")
    List<String> blockedSubnet;

    /**
     * Getters return the held list itself, so changes made by a caller are seen by this object.
     */
    public boolean isHasBotFilter() {
        return hasBotFilter;
    }

    public void setHasBotFilter(boolean hasBotFilter) {
        this.hasBotFilter = hasBotFilter;
    }

    public List<String> getBlockedIsp() {
        return blockedIsp;
    }

    public void setBlockedIsp(List<String> blockedIsp) {
        this.blockedIsp = blockedIsp;
    }

    public List<String> getAllowedIsp() {
        return allowedIsp;
    }

    public void setAllowedIsp(List<String> allowedIsp) {
        this.allowedIsp = allowedIsp;
    }

    public List<String> getBlockedCountry() {
        return blockedCountry;
    }

    public void setBlockedCountry(List<String> blockedCountry) {
        this.blockedCountry = blockedCountry;
    }

    public List<String> getAllowedCountry() {
        return allowedCountry;
    }

    public void setAllowedCountry(List<String> allowedCountry) {
        this.allowedCountry = allowedCountry;
    }

    public int getIspType() {
        return ispType;
    }

    public void setIspType(int ispType) {
        this.ispType = ispType;
    }

    public int getCountryType() {
        return countryType;
    }

    public void setCountryType(int countryType) {
        this.countryType = countryType;
    }

    public List<String> getAllowedDeviceType() {
        return allowedDeviceType;
    }

    public void setAllowedDeviceType(List<String> allowedDeviceType) {
        this.allowedDeviceType = allowedDeviceType;
    }

    public List<String> getBlockedDeviceType() {
        return blockedDeviceType;
    }

    public void setBlockedDeviceType(List<String> blockedDeviceType) {
        this.blockedDeviceType = blockedDeviceType;
    }

    public List<String> getBlockedSubnet() {
        return blockedSubnet;
    }

    public void setBlockedSubnet(List<String> blockedSubnet) {
        this.blockedSubnet = blockedSubnet;
    }

    /**
     * Prints every field, showing null lists as null.
     */
    @Override
    public String toString() {
        return "BotFilter{" +
                "hasBotFilter=" + hasBotFilter +
                ", blockedIsp=" + blockedIsp +
                ", allowedIsp=" + allowedIsp +
                ", blockedCountry=" + blockedCountry +
                ", allowedCountry=" + allowedCountry +
                ", ispType=" + ispType +
                ", countryType=" + countryType +
                ", allowedDeviceType=" + allowedDeviceType +
                ", blockedDeviceType=" + blockedDeviceType +
                ", blockedSubnet=" + blockedSubnet +
                '}';
    }
}
