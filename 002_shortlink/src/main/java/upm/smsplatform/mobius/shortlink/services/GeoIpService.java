/*
 * Resolves an IP address to MaxMind city, ISP and connection-type records, each read from its own
 * database file whose path comes from the injected configuration. Spring calls setConfiguration
 * before init, which opens all three readers, and release closes them at shutdown. Each lookup
 * method catches lookup errors and returns null, so callers must treat a missing record as a
 * normal result.
 */
package upm.smsplatform.mobius.shortlink.services;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.ConnectionTypeResponse;
import com.maxmind.geoip2.model.IspResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

import upm.smsplatform.mobius.shortlink.config.Configuration;

@Component("geoip")
@Qualifier("geoip")
@DependsOn("configuration")
public class GeoIpService {

    private static final Logger logger = LogManager.getLogger(GeoIpService.class.getName());
    Configuration configuration;
    /**
     * Opened together by init and closed by release. getCity reads from countryDetector.
     */
    DatabaseReader countryDetector, ispDetector, connectionTypeDetector;

    public GeoIpService() {
    }

    @PostConstruct
    public void init() {
        try {
            // Any failure opening a file, such as a missing path, is rethrown unchecked, which
            // stops this bean and the application context from starting.
            countryDetector = new DatabaseReader.Builder(new File(configuration.getGeoIpCountryDatabaseFile())).build();
            ispDetector = new DatabaseReader.Builder(new File(configuration.getGeoIpIspDatabaseFile())).build();
            connectionTypeDetector = new DatabaseReader.Builder(new File(configuration.getGeoIpConnectionTypeDatabaseFile())).build();
        } catch (Exception e) {
            logger.error("Cannot initialize bot detection service.", e);
            throw new RuntimeException(e);
        }
    }

    @PreDestroy
    public void release() {
        // Each reader is closed in its own try block, so an IOException from one still lets the
        // others close.
        try {
            countryDetector.close();
        } catch (IOException ex) {
            logger.error("Error closing country detection DB connection.", ex);
        }

        try {
            ispDetector.close();
        } catch (IOException ex) {
            logger.error("Error closing isp detection DB connection.", ex);
        }

        try {
            connectionTypeDetector.close();
        } catch (IOException ex) {
            logger.error("Error closing connection type detection DB connection.", ex);
        }
    }

    public CityResponse getCity(InetAddress ip) {
        try {
            // Any exception, including an address absent from the database, is logged with the
            // address only and turned into a null result.
            return countryDetector.city(ip);
        } catch (Exception e) {
            logger.warn("Cannot get city by ip: {}", ip);
        }
        return null;
    }

    public IspResponse getIsp(InetAddress ip) {
        try {
            return ispDetector.isp(ip);
        } catch (Exception e) {
            logger.warn("Cannot get isp by ip: {}", ip);
        }
        return null;
    }

    public ConnectionTypeResponse getConnectionType(InetAddress ip) {
        try {
            return connectionTypeDetector.connectionType(ip);
        } catch (Exception e) {
            logger.warn("Cannot get connection type by ip: {}", ip);
        }
        return null;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Autowired
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }
}
