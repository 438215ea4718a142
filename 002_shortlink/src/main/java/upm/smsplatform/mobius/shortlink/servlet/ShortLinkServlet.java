/*
 * Serves a short-link host, with every path routed to one servlet. Query parameters select a side
 * endpoint: a hash of the host name, the domain list for the caller's IP, or a generated shell
 * script. Any other request resolves a short link. The id comes from the path or else from the
 * first subdomain label. ShortLinkService then supplies the redirect target asynchronously while
 * an AsyncContext holds the request open, and the reply is a 302, 404 or 500.
 */
package upm.smsplatform.mobius.shortlink.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.AsyncContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;

import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;
import upm.smsplatform.mobius.shortlink.dao.Dao;
import upm.smsplatform.mobius.shortlink.services.ShortLinkService;
import upm.smsplatform.mobius.shortlink.services.ShortLinkService.ShortLinkId;

@MultipartConfig
@WebServlet(name = "shortlink-servlet", urlPatterns = "/", asyncSupported = true)
public class ShortLinkServlet extends HttpServlet {

    final Logger logger = LogManager.getLogger(this.getClass().getName());

    public static final String BASE_URI = "/";
    public static final String ECHO_URI = "/echo";
    public static final String DOMAINS_URI = "/domains";
    public static final String DOMAIN_SCRIPT_URI = "/domain_script";

    private static final long serialVersionUID = 1L;

    /**
     * Host name of letters, digits, dots, underscores and hyphens, or a bracketed IPv6 literal,
     * with an optional port of one to five digits; 'go.example.com:8080' and '[::1]' pass, 'a b'
     * and 'x;y' fail.
     */
    private static final Pattern HOST_HEADER_PATTERN =
            Pattern.compile("^(?:[A-Za-z0-9._-]+|\\[[0-9A-Fa-f:.]+\\])(?::[0-9]{1,5})?$");

    ObjectMapper objectMapper = new ObjectMapper();

    private ShortLinkService shortlinkService;
    private Dao dao;

    @PostConstruct
    public void init() {
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only the parameter's presence counts, so '?echo=' selects it; checks run in this order,
        // so '?echo&domains' is answered as echo.
        String echo = req.getParameter("echo");
        if(echo != null) {
            processEcho(req, resp);
            return;
        }

        String domains = req.getParameter("domains");
        if(domains != null) {
            processDomains(req, resp);
            return;
        }

        String domain_script = req.getParameter("domain_script");
        if(domain_script != null) {
            processDomainScript(req, resp);
            return;
        }

        processShortLink(req, resp);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters.
     */
    static String md5(String data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");

        return HexFormat.of().formatHex(md.digest(data.getBytes()));
    }

    void processEcho(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            // Replies with the hashed host name, as {"hostname":"<32 hex chars>"}, rather than the
            // raw name.
            String response = objectMapper.writeValueAsString(Map.of("hostname", md5(hostname)));

            resp.setContentType("application/json");
            resp.getWriter().println(response);
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            logger.error("Error processing echo request.", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    void processDomains(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            // Uses the direct peer address, not the forwarded IP headers that processShortLink
            // reads.
            String ip = req.getRemoteAddr();

            resp.setContentType("text/plain");

            List<String> response = dao.getDomainsList(ip);

            PrintWriter responseWriter = resp.getWriter();
            response.forEach(domain -> {
                responseWriter.println(domain);
            });

            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            logger.error("Error processing echo request.", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    void processDomainScript(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            String target = req.getHeader("Host");
            // Host is required and validated before it is substituted into the shell script, which
            // keeps quotes, spaces and ';' out of the script text.
            if(target == null || !HOST_HEADER_PATTERN.matcher(target).matches()) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            resp.setContentType("application/octet-stream");
            resp.setHeader("Content-Disposition", "attachment; filename=\"update-domains.sh\"");

            // Read from the working directory on every request; each '__TARGET__' becomes the
            // validated Host value, port included.
            byte[] fileData = Files.readAllBytes(Paths.get("update-domains.sh"));
            String script = new String(fileData);
            script = script.replace("__TARGET__", target);

            resp.getOutputStream().write(script.getBytes());
        } catch (Exception e) {
            logger.error("Error processing script request.", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }


    }


    Optional<ShortLinkId> extractShortLinkId(String host, String path) {
        long id = -1;
        String[] domainSplit = host.split("\\.");
        int domainLevel = domainSplit.length;

        boolean subDomainLink=false;

        // Every slash is removed, so '/Ab3xYz' and '/Ab/3xYz' both give 'Ab3xYz'.
        String slinkId = path.replace("/", "");

        // A non-empty id must be exactly 6 characters, so '/abc' yields empty and a 404; an empty
        // path goes on to the subdomain check.
        if(!slinkId.isBlank() && slinkId.length() != 6) {
            if(logger.isDebugEnabled()) {
                logger.debug("Incorrect link id {} length, expected 6, got {}", slinkId, slinkId.length());
            }

            return Optional.empty();
        }

        // Without an id in the path, the first subdomain label carries the case-insensitive link id
        if(Strings.isBlank(slinkId) && domainLevel > 2) {
            // For 'ab12cd.example.com' with path '/', there are 3 labels, so 'ab12cd' is decoded
            // case-insensitively and marked as a subdomain link. A two-label host with an empty
            // path takes the else branch with an empty id.
            slinkId = domainSplit[0];

            id = ShortLinkEncoderDecoder.shortLinkDecodeCi(slinkId);

            subDomainLink = true;
        } else {
            id = ShortLinkEncoderDecoder.shortLinkDecode(slinkId);
        }

        return Optional.of(new ShortLinkId(id, slinkId, subDomainLink));
    }

    /**
     * Builds '[Name: value, Name: value, ]', one entry per value of a repeated header, keeping the
     * final ', '. Returns "" when the container gives no header names.
     */
    String printRequestHeaders(HttpServletRequest req) {
        StringBuilder sb = new StringBuilder();
        Enumeration<String> names = req.getHeaderNames();
        if(names == null){
            return sb.toString();
        }

        sb.append("[");
        while(names.hasMoreElements()){
            String name = names.nextElement();
            Enumeration<String> values = req.getHeaders(name);
            if(values != null){
                while(values.hasMoreElements()){
                    String value = values.nextElement();
                    sb.append(name).append(": ").append(value).append(", ");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    void processShortLink(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            if(logger.isTraceEnabled()) {
                logger.trace("Processing short link request: {}", req.getRequestURI());
            }

            // Drops the port, so 'ab12cd.example.com:8443' becomes 'ab12cd.example.com'; a request
            // without Host throws here and ends in the 500 branch.
            String host = req.getHeader("Host").split(":")[0];
            String userAgent = req.getHeader("User-Agent");
            String realIp = req.getHeader("x-real-ip");
            String cfIp = req.getHeader("cf-connecting-ip");
            String remoteIp = Strings.isNotBlank(cfIp) ? cfIp : (Strings.isNotBlank(realIp) ? realIp.split(",")[0] : null);
            String usedProtocol = req.getHeader("X-Request-Protocol");

            if(logger.isDebugEnabled()) {
                logger.debug("New request, IP: {}, URL: {} headers: {}", remoteIp, req.getRequestURI(), printRequestHeaders(req));
            }

            if(host.toLowerCase().startsWith("www.")) {
                host = host.substring(4);
            }

            Optional<ShortLinkId> shortlinkIdOpt = extractShortLinkId(host, req.getServletPath());

            if(shortlinkIdOpt.isEmpty()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Cannot get shortLinkId: IP: {}, URL: {}", remoteIp, req.getRequestURI());
                }

                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            ShortLinkId shortlinkId = shortlinkIdOpt.get();

            // Started before the service call so the response stays open after this method
            // returns; every path below must call complete, or the request waits for the
            // container's async timeout.
            final AsyncContext asyncContext = req.startAsync(req, resp);

            shortlinkService.processShortLink(host, shortlinkId, userAgent, remoteIp, usedProtocol).
                    thenAccept(redirectUrl -> {
                        // A null or blank target means the link did not resolve, so the reply is
                        // 404.
                        if(Strings.isNotBlank(redirectUrl)) {
                            resp.setStatus(HttpServletResponse.SC_FOUND);
                            resp.setHeader("Location", redirectUrl);
                        } else {
                            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        }

                        asyncContext.complete();
                    })
                    .exceptionally(ex -> {
                        logger.error("Error processing short link request.", ex);
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

                        asyncContext.complete();
                        return null;
                    });
        } catch (Exception e) {
            logger.error("Error processing short link request.", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

            // Completes only if startAsync was reached; earlier failures return the 500
            // synchronously.
            if(req.isAsyncStarted()) {
                req.getAsyncContext().complete();
            }
        }

    }

    public ShortLinkService getShortlinkService() {
        return shortlinkService;
    }

    /**
     * Setter injection; shortlinkService stays null until this is called, and processShortLink
     * needs it.
     */
    @Autowired
    public void setShortlinkService(ShortLinkService shortlinkService) {
        this.shortlinkService = shortlinkService;
    }

    public Dao getDao() {
        return dao;
    }

    @Autowired
    public void setDao(Dao dao) {
        this.dao = dao;
    }
}
