/*
 * Holds the settings the shortlink service reads at startup: database connection values, GeoIP,
 * mapping and CSV file paths, the preview user-agent pattern, and the Redis and conversion-report
 * endpoints. Spring fills the @Value fields from properties, each falling back to the text after
 * the colon. It then calls init, which reads the YAML file named by databaseConfigurationFile and
 * replaces the database defaults with any non-blank entries. Other components read values through
 * the getters, and the setters change only this object and trigger no reload.
 */
package upm.smsplatform.mobius.shortlink.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Component("configuration")
@Qualifier("configuration")
public class Configuration {

    final Logger logger = LogManager.getLogger(getClass().getName());

    /**
     * These values apply when the YAML file omits a key or leaves it blank. The port is never read
     * from the file, so it stays 5432 unless setDbPort is called.
     */
    private String dbHost = "db-local.example";
    private int dbPort = 5432;
    private String dbUser = "upm";
    private String dbPassword = "upm";
    private String dbDatabase  = "upm";


    /**
     * Schema names can be replaced by the schema key of the mobius and sms_master sections of the
     * YAML file.
     */
    private String dbMobiusSchema = "mobius";
    private String dbMasterSchema = "sms_master";

    @Value("${shortlink.db.max_connections:12}")
    private int databaseMaxConnections = 12;
    @Value("${shortlink.db.config_file:/etc/upm/ds.yml}")
    private String databaseConfigurationFile = "/etc/upm/ds.yml";

    @Value("${shortlink.geoip.country_database_file:/opt/upm/mobius-data/GeoLite2-City.mmdb}")
    private String geoIpCountryDatabaseFile = "/opt/upm/mobius-data/GeoLite2-City.mmdb";
    @Value("${shortlink.geoip.isp_database_file:/opt/upm/mobius-data/GeoIP2-ISP.mmdb}")
    private String geoIpIspDatabaseFile = "/opt/upm/mobius-data/GeoIP2-ISP.mmdb";
    /**
     * The property key is spelled conection, so an override must use that exact key.
     */
    @Value("${shortlink.geoip.conection_type_database_file:/opt/upm/mobius-data/GeoIP2-Connection-Type.mmdb}")
    private String geoIpConnectionTypeDatabaseFile = "/opt/upm/mobius-data/GeoIP2-Connection-Type.mmdb";

    @Value("${shortlink.carriers_mapping_file:/etc/upm/carriers_mapping.json}")
    private String carriersMappingFile = "/etc/upm/carriers_mapping.json";
    @Value("${shortlink.providers_mapping_file:/etc/upm/providers_mapping.json}")
    private String providersMappingFile = "/etc/upm/providers_mapping.json";

    /**
     * The pattern is kept as one alternation string, so a property override replaces the whole
     * list rather than adding to it.
     */
    @Value("${shortlink.preview.regex:facebookexternalhit|snippet|SkypeUriPreview|WhatsApp|vkShare|bot|trend}")
    private String shortLinkPreviewRegex = "facebookexternalhit|snippet|SkypeUriPreview|WhatsApp|vkShare|bot|trend";

    @Value("${shortlink.npanxx.lata.csv:/opt/upm/mobius-data/npanxx_lata_lat_lon.csv}")
    private String npaNxxLataLatLonFile = "/opt/upm/mobius-data/npanxx_lata_lat_lon.csv";

    /**
     * These three fields have no initializer, so they stay null unless Spring injects them.
     */
    @Value("${shortlink.redis.host:localhost}")
    private String redisHost;
    @Value("${shortlink.redis.click_channel:mobius.click}")
    private String redisClickChannel;

    @Value("${shortlink.conversion_report.url:http://127.0.0.1:8042/v1/mobius}")
    private String conversionReportServiceUrl;

    /**
     * Expects a YAML map with optional mobius and sms_master maps; a missing section or blank key
     * leaves the current value. Any failure is logged and rethrown as RuntimeException, which
     * during init stops the bean from being created. Failures include a missing file, an empty
     * document for which load returns null, and a non-string value such as a numeric password that
     * fails the String assignment.
     */
    private void loadDbConfig() {
        logger.info("Initializing loadDbConfig");
        // try-with-resources closes the stream even when parsing throws.
        try(InputStream inputStream = new FileInputStream(databaseConfigurationFile)) {
            Yaml yaml = new Yaml();
            Map<String,Object> data = yaml.load(inputStream);
            // These casts are unchecked, so a section that is not a map fails here with
            // ClassCastException and goes to the catch.
            Map<String,String> mobius = (Map<String,String>)data.get("mobius");
            Map<String,String> sms_master = (Map<String,String>)data.get("sms_master");
            if(mobius != null) {
                String host = mobius.get("host");
                if(Strings.isNotBlank(host))
                    this.dbHost = host;
                String database = mobius.get("database");
                if(Strings.isNotBlank(database))
                    this.dbDatabase = database;
                String user = mobius.get("user");
                if(Strings.isNotBlank(user))
                    this.dbUser = user;
                String password = mobius.get("password");
                if(Strings.isNotBlank(password))
                    this.dbPassword = password;
                String mobius_schema = mobius.get("schema");
                if(Strings.isNotBlank(mobius_schema))
                    this.dbMobiusSchema = mobius_schema;
            }
            if(sms_master != null) {
                String sms_master_schema = sms_master.get("schema");
                if(Strings.isNotBlank(sms_master_schema))
                    this.dbMasterSchema = sms_master_schema;
            }
        } catch(Exception ex) {
            logger.error("Cannot read database configuration file.", ex);
            // The original exception is kept as the cause, so its stack trace survives the
            // rethrow.
            throw new RuntimeException("Cannot read database configuration file.", ex);
        }
    }

    @PostConstruct
    public void init()  {
        this.loadDbConfig();
        // toString masks the password, so this log line carries no credential.
        logger.info("Configuration initialized. {}", this);
    }

    public String getDbHost() {
        return dbHost;
    }

    /**
     * Setters overwrite values in place; calling one after init is not undone by anything shown
     * here.
     */
    public void setDbHost(String dbHost) {
        this.dbHost = dbHost;
    }

    public int getDbPort() {
        return dbPort;
    }

    public void setDbPort(int dbPort) {
        this.dbPort = dbPort;
    }

    public String getDbUser() {
        return dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public String getDbPassword() {
        return dbPassword;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public String getDbDatabase() {
        return dbDatabase;
    }

    public void setDbDatabase(String dbDatabase) {
        this.dbDatabase = dbDatabase;
    }

    public int getDatabaseMaxConnections() {
        return databaseMaxConnections;
    }

    public void setDatabaseMaxConnections(int databaseMaxConnections) {
        this.databaseMaxConnections = databaseMaxConnections;
    }

    public String getDatabaseConfigurationFile() {
        return databaseConfigurationFile;
    }

    /**
     * Changing the path after init has no effect on the database values, since only init calls
     * loadDbConfig.
     */
    public void setDatabaseConfigurationFile(String databaseConfigurationFile) {
        this.databaseConfigurationFile = databaseConfigurationFile;
    }

    public String getDbMobiusSchema() {
        return dbMobiusSchema;
    }

    public void setDbMobiusSchema(String dbMobiusSchema) {
        this.dbMobiusSchema = dbMobiusSchema;
    }

    public String getDbMasterSchema() {
        return dbMasterSchema;
    }

    public void setDbMasterSchema(String dbMasterSchema) {
        this.dbMasterSchema = dbMasterSchema;
    }

    public String getGeoIpCountryDatabaseFile() {
        return geoIpCountryDatabaseFile;
    }

    public void setGeoIpCountryDatabaseFile(String geoIpCountryDatabaseFile) {
        this.geoIpCountryDatabaseFile = geoIpCountryDatabaseFile;
    }

    public String getGeoIpIspDatabaseFile() {
        return geoIpIspDatabaseFile;
    }

    public void setGeoIpIspDatabaseFile(String geoIpIspDatabaseFile) {
        this.geoIpIspDatabaseFile = geoIpIspDatabaseFile;
    }

    public String getGeoIpConnectionTypeDatabaseFile() {
        return geoIpConnectionTypeDatabaseFile;
    }

    public void setGeoIpConnectionTypeDatabaseFile(String geoIpConnectionTypeDatabaseFile) {
        this.geoIpConnectionTypeDatabaseFile = geoIpConnectionTypeDatabaseFile;
    }

    public String getCarriersMappingFile() {
        return carriersMappingFile;
    }

    public void setCarriersMappingFile(String carriersMappingFile) {
        this.carriersMappingFile = carriersMappingFile;
    }

    public String getProvidersMappingFile() {
        return providersMappingFile;
    }

    public void setProvidersMappingFile(String providersMappingFile) {
        this.providersMappingFile = providersMappingFile;
    }

    public String getShortLinkPreviewRegex() {
        return shortLinkPreviewRegex;
    }

    public void setShortLinkPreviewRegex(String shortLinkPreviewRegex) {
        this.shortLinkPreviewRegex = shortLinkPreviewRegex;
    }

    public String getNpaNxxLataLatLonFile() {
        return npaNxxLataLatLonFile;
    }

    public void setNpaNxxLataLatLonFile(String npaNxxLataLatLonFile) {
        this.npaNxxLataLatLonFile = npaNxxLataLatLonFile;
    }

    public String getRedisHost() {
        return redisHost;
    }

    public void setRedisHost(String redisHost) {
        this.redisHost = redisHost;
    }

    public String getRedisClickChannel() {
        return redisClickChannel;
    }

    public void setRedisClickChannel(String redisClickChannel) {
        this.redisClickChannel = redisClickChannel;
    }

    public String getConversionReportServiceUrl() {
        return conversionReportServiceUrl;
    }

    public void setConversionReportServiceUrl(String conversionReportServiceUrl) {
        this.conversionReportServiceUrl = conversionReportServiceUrl;
    }

    /**
     * The password is always printed as four asterisks; every other field is printed as held, with
     * nulls shown as "null".
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "providersMappingFile='" + providersMappingFile + '\'' +
                ", carriersMappingFile='" + carriersMappingFile + '\'' +
                ", geoIpConnectionTypeDatabaseFile='" + geoIpConnectionTypeDatabaseFile + '\'' +
                ", geoIpIspDatabaseFile='" + geoIpIspDatabaseFile + '\'' +
                ", geoIpCountryDatabaseFile='" + geoIpCountryDatabaseFile + '\'' +
                ", databaseConfigurationFile='" + databaseConfigurationFile + '\'' +
                ", databaseMaxConnections=" + databaseMaxConnections +
                ", dbMasterSchema='" + dbMasterSchema + '\'' +
                ", dbMobiusSchema='" + dbMobiusSchema + '\'' +
                ", dbDatabase='" + dbDatabase + '\'' +
                ", dbPassword='" + "****" + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", dbPort=" + dbPort +
                ", dbHost='" + dbHost + '\'' +
                ", shortLinkPreviewRegex='" + shortLinkPreviewRegex + '\'' +
                ", npaNxxLataLatLonFile='" + npaNxxLataLatLonFile + '\'' +
                ", redisHost='" + redisHost + '\'' +
                ", redisClickChannel='" + redisClickChannel + '\'' +
                ", conversionReportServiceUrl='" + conversionReportServiceUrl + '\'' +
                '}';
    }
}
