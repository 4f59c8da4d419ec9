/*
 * A stand-in for the recharge portal's server, which can't be had here. It answers the calls that the
 * app makes, over HTTP on port 80 and HTTPS on port 443 (certificate target/portal.p12, made by
 * build/resources.sh), computing every reply from the request and the data in stubs/portal-data.txt.
 * A recharge lowers the agent's balance in memory and is recorded; a registration adds a remitter.
 *
 * Alone, from the project's root after a build, as root for the two ports:  java stubs/portal/PortalStub.java
 * The app reaches it by its own host names through stubs/hosts (see the README).
 */
package portal;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalStub {
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private static class Agent {
        String password;
        boolean active;
        long balance;
        final List<String> recharges = new ArrayList<>();
    }

    private final Map<String, Agent> agents = new HashMap<>();
    private final Map<String, List<String>> operators = new HashMap<>();
    private final Map<String, String> remitters = new HashMap<>();
    // agent, remitter, beneficiary, amount, date
    private final List<String[]> transfers = new ArrayList<>();
    private double commissionPercent;
    private final List<HttpServer> servers = new ArrayList<>();

    public PortalStub(String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), UTF_8)) {
            String[] f = line.split("\\|");
            switch (f[0]) {
                case "agent":
                    Agent agent = new Agent();
                    agent.password = f[2];
                    agent.active = f[3].equals("active");
                    agent.balance = Long.parseLong(f[4]);
                    agents.put(f[1], agent);
                    break;
                case "operator":
                    operators.computeIfAbsent(f[1], type -> new ArrayList<>()).add(f[2]);
                    break;
                case "commission":
                    commissionPercent = Double.parseDouble(f[1]);
                    break;
                case "remitter":
                    remitters.put(f[1], f[2]);
                    break;
                case "transfer":
                    transfers.add(new String[] {f[1], f[2], f[3], f[4], f[5]});
                    break;
                default: // comments and blank lines
            }
        }
    }

    public void start(int httpPort, int httpsPort) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/portal.p12")) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0), https}) {
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST")) {
            q.putAll(params(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
        }
        String path = exchange.getRequestURI().getPath();
        String reply;
        String type = "text/plain";
        switch (path) {
            case "/app_load_operator.php":
                reply = String.join(",", operators.getOrDefault(q.get("nw_id"), List.of()));
                break;
            case "/app_recharge_api.php":
                reply = recharge(q);
                break;
            case "/app_rem_no_status.php":
                String number = q.getOrDefault("rem_no", "");
                reply = remitters.containsKey(number) ? "YES" : number.matches("[0-9]{10}") ? "NO" : "INVALID";
                break;
            case "/app_bal_report.php":
            case "/app_dmt_comm.php":
            case "/app_dmt_report.php":
            case "/app_rem_home.php":
                reply = page(path, q);
                type = "text/html";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return params;
    }

    private Agent agent(Map<String, String> q, String idKey, String passwordKey) {
        Agent agent = agents.get(q.get(idKey));
        return agent != null && agent.password.equals(q.get(passwordKey)) ? agent : null;
    }

    private String recharge(Map<String, String> q) {
        if (q.getOrDefault("cus_id", "").isEmpty()) {
            return "User ID Empty";
        }
        Agent agent = agent(q, "cus_id", "cus_pwd");
        if (agent == null) {
            return "Invalid Access";
        }
        if (!agent.active) {
            return "Easy Inactive";
        }
        String operator = q.get("rech_op");
        if (operators.values().stream().noneMatch(list -> list.contains(operator))) {
            return "Network not Setup-ed";
        }
        String amount = q.getOrDefault("rech_amount", "");
        long value = amount.matches("[0-9]{1,12}") ? Long.parseLong(amount) : 0;
        if (value == 0) {
            return "Invalid Amount";
        }
        if (value > agent.balance) {
            return "Low Balance";
        }
        agent.balance -= value;
        agent.recharges.add("<tr><td>" + escape(q.get("rech_type")) + "</td><td>" + escape(operator) + "</td><td>"
                + escape(q.get("rech_mob")) + "</td><td>" + amount + "</td></tr>");
        return "Success";
    }

    private String page(String path, Map<String, String> q) {
        Agent agent = agent(q, "un", "pw");
        if (agent == null) {
            return "Invalid Access";
        }
        String un = q.get("un");
        StringBuilder html = new StringBuilder("<html><body>");
        if (path.equals("/app_bal_report.php")) {
            html.append("<h3>Balance of ").append(escape(un)).append(": ").append(agent.balance).append("</h3>")
                    .append("<table><tr><th>Type</th><th>Operator</th><th>Number</th><th>Amount</th></tr>");
            agent.recharges.forEach(html::append);
            html.append("</table>");
        } else if (path.equals("/app_dmt_comm.php")) {
            html.append("<h3>DMT commission of ").append(escape(un)).append("</h3>");
            long total = transfers(html, t -> t[0].equals(un));
            html.append("<p>Amount transferred: ").append(total)
                    .append(", commission at ").append(commissionPercent).append("%: ")
                    .append(String.format("%.2f", total * commissionPercent / 100)).append("</p>");
        } else if (path.equals("/app_dmt_report.php")) {
            html.append("<h3>DMT report of ").append(escape(un)).append(" for ").append(escape(q.get("dt"))).append("</h3>");
            transfers(html, t -> t[0].equals(un) && t[4].equals(q.get("dt")));
        } else if (q.containsKey("dts") && !q.containsKey("name")) {
            String number = escape(q.get("dts"));
            html.append("<h3>Register remitter ").append(number).append("</h3><form method=\"post\" action=\"")
                    .append("app_rem_home.php?un=").append(URLEncoder.encode(un, UTF_8)).append("&amp;pw=").append(URLEncoder.encode(q.get("pw"), UTF_8))
                    .append("&amp;dts=").append(URLEncoder.encode(q.get("dts"), UTF_8)).append("\">Name <input name=\"name\">")
                    .append("<input type=\"submit\" value=\"Register\"></form>");
        } else {
            String number = q.containsKey("dts") ? q.get("dts") : q.get("dt");
            if (q.containsKey("name")) {
                remitters.put(number, q.get("name"));
            }
            if (!remitters.containsKey(number)) {
                return "Remitter not registered";
            }
            html.append("<h3>Remitter ").append(escape(number)).append(": ").append(escape(remitters.get(number))).append("</h3>");
            transfers(html, t -> t[1].equals(number));
        }
        return html.append("</body></html>").toString();
    }

    // Appends a table of the transfers that match, and returns their total
    private long transfers(StringBuilder html, Predicate<String[]> match) {
        long total = 0;
        html.append("<table><tr><th>Date</th><th>Remitter</th><th>Beneficiary</th><th>Amount</th></tr>");
        for (String[] t : transfers) {
            if (match.test(t)) {
                html.append("<tr><td>").append(t[4]).append("</td><td>").append(t[1]).append("</td><td>")
                        .append(escape(t[2])).append("</td><td>").append(t[3]).append("</td></tr>");
                total += Long.parseLong(t[3]);
            }
        }
        html.append("</table><p>Total: ").append(total).append("</p>");
        return total;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        new PortalStub("stubs/portal-data.txt").start(80, 443);
        System.out.println("Portal stand-in on 127.0.0.1, ports 80 (HTTP) and 443 (HTTPS)");
    }
}
