/*
 * Keeps only the first occurrence of each directive and builds the profile from the first remote
 * alone. The engine's own parser keeps every occurrence and turns each remote into a connection of
 * the profile.
 */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Replacement for the OpenVPN engine's config parser: reads OpenVPN config text, one directive a
 * line and inline blocks such as &lt;ca&gt; taken whole, and makes a VpnProfile from the first
 * remote.
 */
public class ConfigParser {

    private final Map<String, List<String>> options = new HashMap<>();

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    /** Keeps the first occurrence of each directive, as its words. */
    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                String inner;
                while ((inner = br.readLine()) != null && !inner.trim().equals("</" + tag + ">"))
                    block.append(inner).append('\n');
                if (inner == null)
                    throw new ConfigParseError("No closing tag for <" + tag + ">");
                options.putIfAbsent(tag, Arrays.asList(tag, block.toString()));
            } else {
                List<String> words = Arrays.asList(line.split("\\s+"));
                options.putIfAbsent(words.get(0), words);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2)
            throw new ConfigParseError("No remote host in config");
        String host = remote.get(1);
        int port = 1194;
        if (remote.size() > 2) {
            try {
                port = Integer.parseInt(remote.get(2));
            } catch (NumberFormatException e) {
                throw new ConfigParseError("Invalid port: " + remote.get(2));
            }
        }
        List<String> protoOption = options.get("proto");
        String proto = remote.size() > 3 ? remote.get(3)
                : protoOption != null && protoOption.size() > 1 ? protoOption.get(1) : "udp";
        return new VpnProfile(host, host, port, proto);
    }
}
