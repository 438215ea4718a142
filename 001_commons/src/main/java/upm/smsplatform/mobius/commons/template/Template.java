package upm.smsplatform.mobius.commons.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import upm.smsplatform.mobius.commons.entities.CampaignShortLink;
import upm.smsplatform.mobius.commons.shortlink.ShortLinkEncoderDecoder;

public class Template {
    private static final Logger logger = LogManager.getLogger(Template.class.getName());

    /**
     * The placeholder name is put into the pattern as regex text, without escaping.
     */
    public static final String RegexpLinkFormat = "(?m)\\[%s\\]";
    /**
     * Matches {aN}, {AN}, {dN}, {wN}, {WN} or a '|'-separated option list. Options cannot contain
     * '}', so braces do not nest.
     */
    private static final Pattern RegexpRotate = Pattern.compile("(?m)\\{(?:a(\\d+)|A(\\d+)|d(\\d+)|w(\\d+)|W(\\d+)|((?:[^|}]*\\|)*(?:[^|}]*)))\\}");
    private static final Pattern RegexpCapitalAlpha = Pattern.compile("(?m)^A(\\d+)$");
    private static final Pattern RegexpSmallAlpha = Pattern.compile("(?m)^a(\\d+)$");
    private static final Pattern RegexpNumeric = Pattern.compile("(?m)^d(\\d+)$");
    private static final Pattern RegexpCapitalAlphaNumeric = Pattern.compile("(?m)^W(\\d+)$");
    private static final Pattern RegexpSmallAlphaNumeric = Pattern.compile("(?m)^w(\\d+)$");

    /**
     * One-character strings, so replaceRotate can append a picked entry directly.
     */
    private static final String[] AlphaSmallChars = "abcdefghijklmnopqrstuvwxyz".chars().mapToObj(codePoint -> Character.toString(codePoint)).collect(Collectors.toList()).toArray(new String[0]);
    private static final String[] AlphaCapitalChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".chars().mapToObj(codePoint -> Character.toString(codePoint)).collect(Collectors.toList()).toArray(new String[0]);
    private static final String[] NumChars = "0123456789".chars().mapToObj(codePoint -> Character.toString(codePoint)).collect(Collectors.toList()).toArray(new String[0]);

    private static String[] merge(String[] first, String[] second) {
        int fal = first.length;
        int sal = second.length;
        String[] result = new String[fal + sal];
        System.arraycopy(first, 0, result, 0, fal);
        System.arraycopy(second, 0, result, fal, sal);
        return result;
    }

    private static final String[] AlphanumSmallChars = merge(AlphaSmallChars, NumChars);
    private static final String[] AlphanumCapitalChars = merge(AlphaCapitalChars, NumChars);

    /**
     * Replaces each [name] with its value from values, then from defaults. A name with neither
     * stays as literal text. A '[' inside an open placeholder writes the partial text out
     * literally and starts a new one. A placeholder still open at the end is written back with its
     * '['.
     */
    public static String replaceTemplate(String template, Map<String, String> values, Map<String, String> defaults) {
        StringBuilder placeHolder = new StringBuilder();

        StringBuilder result = new StringBuilder();
        StringBuilder target = result;
        for (char r : template.toCharArray()) {
            if (r == '[') {
                if (target == placeHolder) {
                    result.append('[');
                    result.append(placeHolder);
                }
                target = placeHolder = new StringBuilder();
            } else if (r == ']' && target == placeHolder) {
                String s = "";
                if (values != null ) {
                    s = Objects.toString(values.get(placeHolder.toString()), "");
                }
                boolean hasDefault = false;
                // An empty or null value counts as missing, so defaults are consulted.
                if (s.isEmpty()) {
                    if (defaults != null) {
                        hasDefault = defaults.containsKey(placeHolder.toString());
                        if (hasDefault) {
                            s = defaults.get(placeHolder.toString());
                        }
                        if (s == null) {
                            s = "";
                        }
                    }
                }
                // A key present in defaults, even with a null or empty value, removes the
                // placeholder. Only names found in neither map are kept.
                if (s.isEmpty() && !hasDefault) {
                    result.append('[');
                    result.append(placeHolder);
                    result.append(']');
                } else {
                    result.append(s);
                }
                target = result;
                placeHolder = new StringBuilder();
            } else {
                target.append(r);
            }
        }
        if (target == placeHolder) {
            result.append('[');
            result.append(placeHolder.toString());
        }

        return result.toString();
    }

    /**
     * Returned entries include their surrounding brackets.
     */
    public static Set<String> getPlaceholders(String template) {
        Set<String> placeholders = new HashSet<>();
        StringBuilder placeHolder = new StringBuilder();
        for (char r : template.toCharArray()) {
            if (r == '[') {
                placeHolder = new StringBuilder();
                placeHolder.append(r);
            } else if (r == ']' && placeHolder.length() > 0) {
                placeHolder.append(r);
                placeholders.add(placeHolder.toString());
                placeHolder = new StringBuilder();
            } else if (placeHolder.length() > 0) {
                // Only text after an opening bracket belongs to a placeholder.
                placeHolder.append(r);
            }
        }
        return placeholders;
    }

    public record ReplaceLinkResult(String message, boolean isReplaced) {
    }

    /**
     * The "link1" short link also fills the bare [link] placeholder. isReplaced is true if any
     * placeholder was replaced.
     */
    public static ReplaceLinkResult replaceURLs(String message, String domain, List<CampaignShortLink> shortLinks, Map<String, Pattern> regexpLinkMap, boolean addProtocol, boolean useSubdomain) {
        Optional<CampaignShortLink> link = shortLinks.stream().filter(i -> "link1".equals(i.getPlaceholder())).findFirst();
        boolean isReplaced = false;
        if (link.isPresent()) {
            CampaignShortLink shortLink = link.get();
            // regexpLinkMap is a pattern cache keyed by placeholder name. The caller's map is
            // filled in here.
            Pattern pattern = regexpLinkMap.computeIfAbsent("link", k -> Pattern.compile(String.format(RegexpLinkFormat, "link")));
            ReplaceLinkResult result = replaceUrl(pattern, message, domain, shortLink.getLinkId(), addProtocol, useSubdomain);
            message = result.message();
            isReplaced = isReplaced || result.isReplaced();
        }
        for (CampaignShortLink shortLink : shortLinks) {
            Pattern pattern = regexpLinkMap.computeIfAbsent(shortLink.getPlaceholder(), k -> Pattern.compile(String.format(RegexpLinkFormat, shortLink.getPlaceholder())));
            ReplaceLinkResult result = replaceUrl(pattern, message, domain, shortLink.getLinkId(), addProtocol, useSubdomain);
            message = result.message();
            isReplaced = isReplaced || result.isReplaced();
        }
        return new ReplaceLinkResult(message, isReplaced);
    }

    private static ReplaceLinkResult replaceUrl(Pattern pattern, String message, String domain, String linkId, boolean addProtocol, boolean useSubdomain) {
        Matcher matcher = pattern.matcher(message);
        boolean isReplaced = false;
        // The matcher scans the original message. The first String.replace already replaces every
        // occurrence of that text, so later matches change nothing further.
        while (matcher.find()) {
            String url = matcher.group();
            String shortLinkUrl = buildUrl(domain, linkId, addProtocol, useSubdomain);
            message = message.replace(url, shortLinkUrl);
            isReplaced = true;
        }
        return new ReplaceLinkResult(message, isReplaced);
    }

    public static ReplaceLinkResult replaceURLs(String message, Map<String, String> thirdPartyShortLinks, Map<String, Pattern> regexpLinkMap, boolean addProtocol) {
        Optional<Map.Entry<String, String>> link = thirdPartyShortLinks.entrySet().stream().filter(i -> "link1".equals(i.getKey())).findFirst();
        if (link.isPresent()) {
            // Adds a "link" alias to the caller's map, so that map must be mutable. An existing
            // "link" entry is kept.
            thirdPartyShortLinks.computeIfAbsent("link", k -> link.get().getValue());
        }
        boolean isReplaced = false;
        for (Map.Entry<String, String> shortLink : thirdPartyShortLinks.entrySet()) {
            Pattern pattern = regexpLinkMap.computeIfAbsent(shortLink.getKey(), k -> Pattern.compile(String.format(RegexpLinkFormat, shortLink.getKey())));
            Matcher matcher = pattern.matcher(message);
            while (matcher.find()) {
                String url = matcher.group();
                message = message.replace(url, (addProtocol ? "https://" : "") + shortLink.getValue());
                isReplaced = true;
            }
        }
        return new ReplaceLinkResult(message, isReplaced);
    }

    public static String replaceURLs(String message, List<String> hosts, List<CampaignShortLink> shortLinks, Map<String, Pattern> regexpLinkMap, boolean addProtocol, boolean useSubdomain, Random rnd) {
        // hosts must not be empty, because Random.nextInt(0) throws IllegalArgumentException.
        String domain = hosts.get(rnd.nextInt(hosts.size()));
        return replaceURLs(message, domain, shortLinks, regexpLinkMap, addProtocol, useSubdomain).message();
    }

    /**
     * With useSubdomain the id is re-encoded in the lowercase alphabet, because host names are
     * case-insensitive. For example, "10" decodes to 62, and 62 = 1*36 + 26 becomes "1q", giving
     * "1q.domain". Without it the result is "domain/10".
     */
    public static String buildUrl(String domain, String shortLinkId, boolean protocol, boolean useSubdomain) {
        StringBuilder url = new StringBuilder();
        if (protocol) {
            url.append("https://");
        }

        if (useSubdomain) {
            long iid = ShortLinkEncoderDecoder.shortLinkDecode(shortLinkId);
            url.append(ShortLinkEncoderDecoder.shortLinkEncodeCi(iid));
            url.append('.');
        }
        url.append(domain);
        if (!useSubdomain) {
            url.append('/');
            url.append(shortLinkId);
        }
        return url.toString();
    }

    /**
     * replaceAll treats '$' and '\' in returned text as group references, so literal options are
     * quoted first.
     */
    private static void escapeDomains(String[] domains) {
        for (int i = 0; i < domains.length; i++) {
            domains[i] = Matcher.quoteReplacement(domains[i]);
        }
    }

    public static String replaceRotate(String message, Random rnd) {
        Matcher matcher = RegexpRotate.matcher(message);
        return matcher.replaceAll(matchResult -> {
            String[] domain = new String[0];
            int count = 0;
            String match = matchResult.group();
            // Drops the surrounding braces.
            match = match.substring(1, match.length() - 1);
            try {
                if (match.isEmpty()) {
                    return "";
                } else if (RegexpSmallAlpha.matcher(match).find()) {
                    domain = AlphaSmallChars;
                    count = Integer.parseInt(match.substring(1));
                } else if (RegexpCapitalAlpha.matcher(match).find()) {
                    domain = AlphaCapitalChars;
                    count = Integer.parseInt(match.substring(1));
                } else if (RegexpNumeric.matcher(match).find()) {
                    domain = NumChars;
                    count = Integer.parseInt(match.substring(1));
                } else if (RegexpSmallAlphaNumeric.matcher(match).find()) {
                    domain = AlphanumSmallChars;
                    count = Integer.parseInt(match.substring(1));
                } else if (RegexpCapitalAlphaNumeric.matcher(match).find()) {
                    domain = AlphanumCapitalChars;
                    count = Integer.parseInt(match.substring(1));
                } else {
                    // A limit of -1 keeps empty options, so "a|" can yield an empty string. A list
                    // without '|' is a single option.
                    domain = match.split("\\|", -1);
                    escapeDomains(domain);
                    count = 1;
                }
            } catch (NumberFormatException ex) {
                logger.error("replaceRotate error.", ex);
            }
            // A single option is returned as-is, whatever the count.
            if (domain.length == 1) {
                return domain[0];
            } else if (domain.length > 1) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    // nextInt(n*100)/100 gives an index in [0, n). For example, n=3 draws 0..299,
                    // which maps to 0..2.
                    builder.append(domain[rnd.nextInt(domain.length * 100) / 100]);
                }
                return builder.toString();
            } else {
                return match;
            }
        });
    }

    /**
     * Only the first space-separated word goes through capitalizeFully, which uppercases its first
     * letter and lowercases the rest. Runs of spaces are kept, but trailing spaces are lost by
     * split.
     */
    public static String toCapitalize(String s) {

        ArrayList<String> words = new ArrayList<>();
        boolean isFirst = true;
        for (String word : s.split(" ")) {
            if (isFirst) {
                words.add(WordUtils.capitalizeFully(word));
                isFirst = false;
            } else {
                words.add(word);
            }
        }
        return String.join(" ", words);
    }

}
