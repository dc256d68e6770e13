/*
 * Stand-in for the game's server, which can't be had: a small HTTP server on a loopback port that
 * keeps accounts, dogs, best levels and mail in memory and answers the game's requests as its
 * client code writes and parses them. Start it with `java stubs/server/qdog/server/GameServer.java
 * [port]` (18088 by default); stubs/server/qdog.jad points the game at it.
 */
package qdog.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer {
    static final class Dog {
        int id, sex;
        String name;
        int[] stats = new int[4], maxStats = new int[4], skills = new int[5];
        int[] expGained = new int[5];
    }

    static final class Mail {
        int id;
        String body, title;
    }

    static final class Account {
        String password;
        Map<Integer, Integer> best = new HashMap<>();
        List<Dog> dogs = new ArrayList<>();
        List<Mail> mail = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextUser = 10001, nextDog = 1, nextMail = 1;

    public GameServer() {
        accounts.put("01", new Account()); // the forum's box, which takes mail but no login
    }

    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> game.handle(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
        start(port);
        System.out.println("game server stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        byte[] reply;
        synchronized (this) {
            reply = answer(body.startsWith("param=") ? body.substring(6) : body);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            bytes.write(chunk, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Undoes InputForm.transformParam: each char XOR 5. */
    static String decode(String text) {
        StringBuilder plain = new StringBuilder();
        for (char c : text.toCharArray()) {
            plain.append((char) (c ^ 5));
        }
        return plain.toString();
    }

    /** A name or mail text: letters and digits as they are, other chars as %xx of UTF-8 bytes. */
    static String unescape(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }

    byte[] answer(String payload) throws IOException {
        String reply;
        if (payload.contains("G^O^D")) {
            String[] parts = payload.split("G\\^O\\^D", -1);
            reply = upload(decode(parts[0]).split("\\|"), unescape(parts[1]), decode(parts[2]).split("\\|"));
        } else if (payload.contains("S^O^P")) {
            String[] parts = payload.split("S\\^O\\^P", -1);
            String text = parts[1].endsWith("$") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
            reply = sendMail(decode(parts[0]).split("\\|"), unescape(text));
        } else {
            String text = decode(payload);
            String[] f = (text.endsWith("$") ? text.substring(0, text.length() - 1) : text).split("\\|");
            String command = f[0] + "|" + (f.length > 1 ? f[1] : "");
            switch (command) {
            case "2|1":
                reply = activate();
                break;
            case "3|2":
                reply = login(f);
                break;
            case "3|6":
                reply = ranking(Integer.parseInt(f[2]));
                break;
            case "3|501":
                reply = fetchMail(f);
                break;
            case "0|501":
                reply = deleteMail(f);
                break;
            default:
                reply = "~";
            }
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private Account account(String user, String password) {
        Account account = accounts.get(user);
        return account != null && password.equals(account.password) ? account : null;
    }

    private String activate() {
        Account account = new Account();
        account.password = String.valueOf(100000 + random.nextInt(900000));
        String user = String.valueOf(nextUser++);
        accounts.put(user, account);
        return "|" + user + "|" + account.password + "$";
    }

    /** Experience gained over all uploads less what the skill levels cost, as raiseSkill counts. */
    private static int experience(Dog dog, int skill) {
        int left = dog.expGained[skill];
        for (int level = 0; level < dog.skills[skill]; level++) {
            left -= 100 + 20 * level * level;
        }
        return Math.max(left, 0);
    }

    private String login(String[] f) {
        Account account = f.length > 3 ? account(f[2], f[3]) : null;
        if (account == null) {
            return "~";
        }
        if (account.dogs.isEmpty()) {
            return "`";
        }
        StringBuilder reply = new StringBuilder();
        for (Dog dog : account.dogs) {
            // Fields 1 and 2 of the 22 go out as name and sex; the rest are numbers.
            reply.append('|').append(dog.id).append('^').append(dog.name).append('^').append(dog.sex);
            int[][] groups = {dog.stats, dog.maxStats, dog.skills};
            for (int[] group : groups) {
                for (int value : group) {
                    reply.append('^').append(value);
                }
            }
            for (int skill = 0; skill < 5; skill++) {
                reply.append('^').append(experience(dog, skill));
            }
            reply.append("^3\n");
        }
        return reply.append('$').toString();
    }

    private String ranking(int mode) {
        List<Map.Entry<String, Account>> ranked = new ArrayList<>();
        for (Map.Entry<String, Account> entry : accounts.entrySet()) {
            if (entry.getValue().best.containsKey(mode)) {
                ranked.add(entry);
            }
        }
        ranked.sort((a, b) -> b.getValue().best.get(mode) - a.getValue().best.get(mode));
        StringBuilder names = new StringBuilder(), levels = new StringBuilder(), places = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            levels.append('^');
            places.append('^');
            if (i < ranked.size()) {
                names.append('|').append(ranked.get(i).getKey());
                levels.append(ranked.get(i).getValue().best.get(mode));
                places.append(i + 1);
            }
        }
        return names.append(levels).append(places).append('$').toString();
    }

    /**
     * head: 29|3|str|dex|itl|val|skill0..4|best of modes 0..5|experience gained 0..4|user|password|
     * dog id or new; tail: |sex|version|maxstr|maxdex|maxitl|maxval|0|0|0$.
     */
    private String upload(String[] head, String name, String[] tail) {
        Account account = head.length > 24 ? account(head[22], head[23]) : null;
        if (account == null) {
            return "~";
        }
        Dog dog = null;
        for (Dog known : account.dogs) {
            if (String.valueOf(known.id).equals(head[24])) {
                dog = known;
            }
        }
        if (dog == null) {
            dog = new Dog();
            dog.id = "new".equals(head[24]) ? nextDog++ : Integer.parseInt(head[24]);
            account.dogs.add(dog);
        }
        dog.name = name;
        dog.sex = Integer.parseInt(tail[1]);
        // Sent in the order strength, dexterity, intellect, vitality; kept as the reply's order
        // strength, vitality, dexterity, intellect.
        int[] order = {0, 2, 3, 1};
        for (int i = 0; i < 4; i++) {
            dog.stats[order[i]] = Integer.parseInt(head[2 + i]);
            dog.maxStats[order[i]] = Integer.parseInt(tail[3 + i]);
        }
        for (int i = 0; i < 5; i++) {
            dog.skills[i] = Integer.parseInt(head[6 + i]);
            dog.expGained[i] += Integer.parseInt(head[17 + i]);
        }
        for (int mode = 0; mode < 6; mode++) {
            int level = Integer.parseInt(head[11 + mode]);
            if (level > 0 && level >= account.best.getOrDefault(mode, 0)) {
                account.best.put(mode, level);
            }
        }
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            reply.append("|award").append(i).append('\n');
        }
        reply.append("^0\n^0\n^0\n^0\n^0\n^0\n^").append(dog.id).append('\n');
        int[][] groups = {dog.stats, dog.skills};
        for (int[] group : groups) {
            for (int value : group) {
                reply.append('^').append(value).append('\n');
            }
        }
        for (int skill = 0; skill < 5; skill++) {
            reply.append('^').append(experience(dog, skill)).append('\n');
        }
        return reply.append('$').toString();
    }

    private String fetchMail(String[] f) {
        Account account = f.length > 3 ? account(f[2], f[3]) : null;
        if (account == null) {
            return "~";
        }
        StringBuilder reply = new StringBuilder();
        for (Mail mail : account.mail.subList(0, Math.min(20, account.mail.size()))) {
            reply.append('|').append(mail.id).append('^').append(mail.body).append('^').append(mail.title).append('\n');
        }
        return reply.append('$').toString();
    }

    /** head: 5|501|user|password|to| */
    private String sendMail(String[] head, String text) {
        Account sender = head.length > 4 ? account(head[2], head[3]) : null;
        Account box = head.length > 4 ? accounts.get(head[4]) : null;
        if (sender == null || box == null) {
            return "~";
        }
        Mail mail = new Mail();
        mail.id = nextMail++;
        mail.body = text;
        mail.title = head[2];
        box.mail.add(mail);
        return "1";
    }

    /** 0|501|user|password|id|id… */
    private String deleteMail(String[] f) {
        Account account = f.length > 3 ? account(f[2], f[3]) : null;
        if (account == null) {
            return "~";
        }
        for (int i = 4; i < f.length; i++) {
            String id = f[i];
            account.mail.removeIf(mail -> String.valueOf(mail.id).equals(id));
        }
        return "1";
    }
}
