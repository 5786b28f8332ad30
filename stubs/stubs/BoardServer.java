/*
 * Stand-in for the board server at boards.example, not part of the app. It keeps posts in memory,
 * numbered per board, issues image captchas and answers the app's calls:
 * GET /api/v1/captcha?board=B gives {"id", "image": base64 PNG}; POST /api/v1/post (multipart)
 * checks the captcha and gives {"no", "thread"}, thread 0 opening a new thread, or
 * {"error": "captcha"}; GET /api/v1/thread/new?board=&thread=&after= gives the thread's posts
 * above after, in pages: {"posts": [{"no", "com"}], "more"}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BoardServer implements HttpHandler {
    public static final int PAGE_SIZE = 20;
    // Segments a to g of a seven-segment digit, as x, y, width, height; and each digit's segments.
    private static final int[][] SEGMENTS = {{4, 2, 12, 3}, {15, 4, 3, 13}, {15, 19, 3, 13}, {4, 31, 12, 3},
        {2, 19, 3, 13}, {2, 4, 3, 13}, {4, 17, 12, 3}};
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    /** Open captchas, id to answer. Each is used up by one answer, right or wrong. */
    public final Map<String, String> captchas = new LinkedHashMap<>();
    /** Posts by board, in order of their numbers. */
    public final Map<String, List<Post>> posts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static final class Post {
        public final int no;
        public final int thread;
        public final Map<String, String> fields;
        /** File name to content. */
        public final Map<String, byte[]> files;

        Post(int no, int thread, Map<String, String> fields, Map<String, byte[]> files) {
            this.no = no;
            this.thread = thread;
            this.fields = fields;
            this.files = files;
        }
    }

    public synchronized void reset() {
        captchas.clear();
        posts.clear();
    }

    /** Stores a post that passed the captcha; thread 0 opens a new thread. Null if no such thread. */
    public synchronized Post add(String board, int thread, Map<String, String> fields, Map<String, byte[]> files) {
        List<Post> list = posts.computeIfAbsent(board, key -> new ArrayList<>());
        if (thread != 0 && list.stream().noneMatch(post -> post.no == thread)) return null;
        int no = list.size() + 1;
        Post post = new Post(no, thread == 0 ? no : thread, fields, files);
        list.add(post);
        return post;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/api/v1/captcha":
                    captcha(exchange);
                    break;
                case "/api/v1/post":
                    post(exchange);
                    break;
                case "/api/v1/thread/new":
                    newPosts(exchange);
                    break;
                default:
                    StandIns.sendJson(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (JSONException | RuntimeException exception) {
            StandIns.sendJson(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(exception)) + "}");
        }
    }

    private void captcha(HttpExchange exchange) throws IOException, JSONException {
        String board = query(exchange).get("board");
        if (board == null || !board.matches("\\w+")) {
            StandIns.sendJson(exchange, 400, "{\"error\":\"unknown board\"}");
            return;
        }
        StringBuilder answer = new StringBuilder();
        BufferedImage image = new BufferedImage(110, 36, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 110, 36);
        graphics.setColor(Color.BLACK);
        for (int i = 0; i < 5; i++) {
            int digit = random.nextInt(10);
            answer.append(digit);
            for (int segment = 0; segment < 7; segment++) {
                int[] box = SEGMENTS[segment];
                if ((DIGITS[digit] >> segment & 1) != 0) graphics.fillRect(i * 22 + box[0], box[1], box[2], box[3]);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String id = UUID.randomUUID().toString();
        captchas.put(id, answer.toString());
        StandIns.sendJson(exchange, 200, new JSONObject().put("id", id)
            .put("image", Base64.getEncoder().encodeToString(png.toByteArray())).toString());
    }

    private void post(HttpExchange exchange) throws IOException, JSONException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so file bytes come through unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            // Each part ends in the line break before the next boundary.
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String file = attribute(head, "filename");
            if (file == null) fields.put(attribute(head, "name"), new String(content, StandardCharsets.UTF_8));
            else files.put(file, content);
        }
        String answer = captchas.remove(fields.get("captcha_id"));
        if (answer == null || !answer.equals(fields.get("captcha"))) {
            StandIns.sendJson(exchange, 403, "{\"error\":\"captcha\"}");
            return;
        }
        Post post = add(fields.get("board"), Integer.parseInt(fields.get("thread")), fields, files);
        if (post == null) {
            StandIns.sendJson(exchange, 404, "{\"error\":\"no such thread\"}");
            return;
        }
        StandIns.sendJson(exchange, 200, new JSONObject().put("no", post.no).put("thread", post.thread).toString());
    }

    private void newPosts(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> query = query(exchange);
        int thread = Integer.parseInt(query.get("thread"));
        int after = Integer.parseInt(query.get("after"));
        List<Post> found = new ArrayList<>();
        boolean exists = false;
        for (Post post : posts.getOrDefault(query.get("board"), new ArrayList<>())) {
            exists |= post.no == thread;
            if (post.thread == thread && post.no > after) found.add(post);
        }
        if (!exists) {
            StandIns.sendJson(exchange, 404, "{\"error\":\"no such thread\"}");
            return;
        }
        JSONArray page = new JSONArray();
        for (Post post : found.subList(0, Math.min(PAGE_SIZE, found.size()))) {
            String comment = post.fields.getOrDefault("comment", "");
            page.put(new JSONObject().put("no", post.no)
                .put("com", comment.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
        }
        StandIns.sendJson(exchange, 200, new JSONObject().put("posts", page)
            .put("more", found.size() > PAGE_SIZE).toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String attribute(String head, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return matcher.find()
            ? new String(matcher.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
            : null;
    }
}
