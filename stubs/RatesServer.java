// Stand-in for the exchange-rates service (ledger/DesktopCurrencyRates), for runs and tests on this machine.
// Usage: java stubs/RatesServer.java PORT FILE
// FILE holds one rate a line, "CODE units-per-1-USD" (e.g. "RUB 90"). Every GET answers
// {"result":"success","base_code":"USD","rates":{...}} read anew from FILE. Point the app at it with
// -Dalsafen.rates.url=http://127.0.0.1:PORT/v1/latest/USD
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class RatesServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            StringBuilder rates = new StringBuilder();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] p = line.trim().split("[\\s=:;,]+");
                if (p.length < 2 || p[0].isEmpty() || p[0].startsWith("#")) continue;
                double v = Double.parseDouble(p[1]);
                if (rates.length() > 0) rates.append(',');
                rates.append('"').append(p[0].toUpperCase()).append("\":").append(v);
            }
            byte[] body = ("{\"result\":\"success\",\"base_code\":\"USD\",\"rates\":{" + rates + "}}")
                .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.out.println("RatesServer on 127.0.0.1:" + port);
    }
}
