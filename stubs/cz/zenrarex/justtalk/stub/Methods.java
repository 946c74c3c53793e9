package cz.zenrarex.justtalk.stub;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cz.zenrarex.justtalk.stub.State.Account;
import cz.zenrarex.justtalk.stub.State.Act;
import cz.zenrarex.justtalk.stub.State.Comment;
import cz.zenrarex.justtalk.stub.State.Conv;
import cz.zenrarex.justtalk.stub.State.Member;
import cz.zenrarex.justtalk.stub.State.Msg;
import cz.zenrarex.justtalk.stub.State.Note;
import cz.zenrarex.justtalk.stub.State.Play;
import cz.zenrarex.justtalk.stub.State.Voice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static cz.zenrarex.justtalk.stub.State.map;
import static cz.zenrarex.justtalk.stub.State.now;
import static cz.zenrarex.justtalk.stub.State.page;

/**
 * Part of the stand-in for the app's backend API server: every API method the app calls, working
 * on the in-memory State and the stored files.
 */
final class Methods {
    record Reply(boolean status, String message, Map<String, Object> data) {
    }

    /** Ends a method with status false and the given message. */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message, null, false, false);
        }
    }

    private static final Set<String> PUBLIC = Set.of("login", "register", "errorReport", "getTags", "getUsers",
            "getComments", "getLikes", "getShares", "getFollowers", "getFollowing");
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_]{6,16}$");
    private static final Pattern EMAIL = Pattern.compile("^([A-Za-z0-9._\\-]+)@([A-Za-z0-9\\-]+)(\\.[A-Za-z0-9\\-]+){1,2}$");
    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
    private static final int MAX_MEMBERS = 10, MAX_FOUND = 29;

    private final StandInServer server;
    private final State state = new State();
    private final Gson gson = new Gson();
    private final Random random = new Random();
    private Multipart req;
    private Account me;

    Methods(StandInServer server) {
        this.server = server;
    }

    Reply call(Multipart request) {
        synchronized (state) {
            req = request;
            me = null;
            try {
                String method = need("method");
                Supplier<Reply> handler = switch (method) {
                    case "login" -> this::login;
                    case "register" -> this::register;
                    case "errorReport" -> this::errorReport;
                    case "refreshToken" -> this::refreshToken;
                    case "initialData" -> this::initialData;
                    case "getDashboard" -> () -> ok(map("voices", list(state.dashboard(me, pageNumber()))));
                    case "getVoices" -> this::getVoices;
                    case "getTag" -> this::getTag;
                    case "getTags" -> this::getTags;
                    case "getUsers" -> this::getUsers;
                    case "toggleWatching" -> this::toggleWatching;
                    case "saveSettings" -> this::saveSettings;
                    case "uploadVoice" -> this::uploadVoice;
                    case "removeVoice" -> this::removeVoice;
                    case "playVoice" -> this::playVoice;
                    case "toggleLikeToVoice" -> () -> toggleAct(true);
                    case "toggleShareVoice" -> () -> toggleAct(false);
                    case "getComments" -> this::getComments;
                    case "writeCommentToVoice" -> this::writeComment;
                    case "removeCommentFromVoice" -> this::removeComment;
                    case "getLikes" -> () -> actors(voice().likes);
                    case "getShares" -> () -> actors(voice().shares);
                    case "getFollowers" -> this::getFollowers;
                    case "getFollowing" -> this::getFollowing;
                    case "getNotifications" -> this::getNotifications;
                    case "getConversations" -> () -> getConversations(false);
                    case "getConversationRequests" -> () -> getConversations(true);
                    case "getConversation" -> () -> getMessages(false);
                    case "getConversationBox" -> () -> getMessages(true);
                    case "boxMessage" -> this::boxMessage;
                    case "saveConversation" -> this::saveConversation;
                    case "getConversationUsers" -> this::getConversationUsers;
                    case "deleteConversation" -> this::deleteConversation;
                    case "requestConversation" -> this::requestConversation;
                    case "toggleUserConversation" -> this::toggleUserConversation;
                    case "changeConversation" -> this::changeConversation;
                    case "conversationTimeSync" -> this::conversationTimeSync;
                    case "uploadMessage" -> this::uploadMessage;
                    default -> throw new Fail("invalidMethod");
                };
                if (!PUBLIC.contains(method)) {
                    String secret = str("loginSecret");
                    me = secret == null ? null : state.account(state.sessions.get(secret));
                    if (me == null) throw new Fail("notRegistered");
                }
                return handler.get();
            } catch (Fail e) {
                return new Reply(false, e.getMessage(), map());
            }
        }
    }

    // ---- accounts ----

    private Reply login() {
        checkVersion();
        String name = need("username");
        Account a = state.account(name);
        if (a == null) {
            a = state.accounts.values().stream().filter(x -> x.email.equalsIgnoreCase(name)).findFirst().orElse(null);
        }
        if (a == null) throw new Fail("userDoesNotExist");
        if (!a.passHash.equalsIgnoreCase(need("password"))) throw new Fail("wrongPassword");
        // The stored key pair wins, so earlier messages stay readable; the fresh pair is kept only by an account without one.
        if (a.publicKey.isEmpty() && str("publicKey") != null && str("privateKey") != null) {
            a.publicKey = str("publicKey");
            a.privateKey = str("privateKey");
        }
        return session(a);
    }

    private Reply register() {
        checkVersion();
        String username = need("username"), email = need("email"), password = need("password");
        if (!USERNAME.matcher(username).matches()) throw new Fail("invalidUsername");
        if (!EMAIL.matcher(email).matches()) throw new Fail("invalidEmail");
        if (state.account(username) != null) throw new Fail("alreadyRegisteredName");
        if (state.accounts.values().stream().anyMatch(x -> x.email.equalsIgnoreCase(email))) {
            throw new Fail("alreadyRegisteredEmail");
        }
        Account a = new Account();
        a.username = username;
        a.email = email;
        a.passHash = password;
        a.publicKey = str("publicKey") == null ? "" : str("publicKey");
        a.privateKey = str("privateKey") == null ? "" : str("privateKey");
        state.accounts.put(username.toLowerCase(Locale.ROOT), a);
        return session(a);
    }

    private Reply session(Account a) {
        String secret = state.randomId(32);
        state.sessions.put(secret, a.username);
        Map<String, Object> data = state.userMap(a, true);
        data.put("loginSecret", secret);
        data.put("privateKey", a.privateKey);
        return ok(data);
    }

    private void checkVersion() {
        int version;
        try {
            version = Integer.parseInt(str("version") == null ? "0" : str("version").trim());
        } catch (NumberFormatException e) {
            version = 0;
        }
        if (version < server.minVersion) throw new Fail("notCompatible");
    }

    private Reply errorReport() {
        Map<String, String> report = new LinkedHashMap<>();
        for (String key : new String[]{"android", "device", "message", "username"}) {
            report.put(key, str(key) == null ? "" : str(key));
        }
        server.errorReports.add(report);
        return ok(map());
    }

    String token(String username) {
        synchronized (state) {
            Account a = state.account(username);
            return a == null ? null : a.token;
        }
    }

    private Reply refreshToken() {
        me.token = need("token");
        return ok(map());
    }

    private Reply initialData() {
        checkVersion();
        Map<String, Object> user = state.userMap(me, true);
        Map<String, Object> data = map("followers", user.get("followers"), "following", user.get("following"),
                "records", user.get("records"), "settings", user.get("settings"), "name", me.name.isEmpty() ? null : me.name,
                "profileImage", me.profileImage, "watching", new ArrayList<>(me.following.keySet()));
        for (Conv c : state.convs.values()) {
            Member m = c.members.get(me.username);
            if (m != null && !m.pending && m.read < c.messageTime) {
                data.put("newMessages", c.id);
                break;
            }
        }
        // dvc refreshes the app's cached page 1 in place; newer posts are left to its "new posts" button.
        if (!state.feedHasNew(me)) {
            List<Object> dvc = state.dashboard(me, 1);
            if (!dvc.isEmpty()) data.put("dvc", dvc);
        }
        if (str("code") != null && !str("code").isEmpty()) {
            data.put("voiceJson", gson.toJson(state.voiceMap(voice(), me.username, "")));
        }
        return ok(data);
    }

    private Reply saveSettings() {
        Map<String, Object> settings = json(need("settings"), Map.class);
        if (Boolean.TRUE.equals(settings.get("profileImage")) || "true".equals(settings.get("profileImage"))) {
            byte[] image = file("profileImage");
            String id = state.randomId(16);
            write("data/profile/" + id + ".png", image);
            if (!me.profileImage.isEmpty()) delete("data/profile/" + me.profileImage + ".png");
            me.profileImage = id;
            return ok(map("profileImage", id));
        }
        if (settings.containsKey("changePassword")) {
            if (settings.get("privateKey") == null) throw new Fail("missingParameters");
            me.passHash = text(settings.get("changePassword"));
            me.privateKey = text(settings.get("privateKey"));
        }
        if (settings.containsKey("name")) me.name = text(settings.get("name"));
        if (settings.containsKey("description")) me.description = text(settings.get("description"));
        if (settings.containsKey("birth")) me.birth = text(settings.get("birth"));
        if (settings.containsKey("gender")) me.gender = text(settings.get("gender"));
        if (settings.containsKey("notifications")) {
            for (String key : new String[]{"message", "commentShare", "mention", "other"}) {
                String flag = "notification" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                me.notifications.put(key, "true".equals(text(settings.get(flag))));
            }
        }
        return ok(map());
    }

    // ---- users ----

    private Reply getVoices() {
        Account owner = target(need("recipient"));
        List<Voice> own = state.voices.values().stream().filter(v -> v.author.equals(owner.username)).collect(Collectors.toList());
        Map<String, Object> data = map("voices", list(state.voiceMaps(own, me.username, pageNumber())));
        if (pageNumber() == 1) data.put("user", state.userMap(owner, owner == me));
        return ok(data);
    }

    private Reply getUsers() {
        String query = str("username") == null ? "" : str("username").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<>();
        for (Account a : new TreeMap<>(state.accounts).values()) {
            // Usernames only: the app narrows an extended query locally on the username.
            if (found.size() < MAX_FOUND && a.username.toLowerCase(Locale.ROOT).contains(query)) {
                found.add(state.userMap(a, false));
            }
        }
        return ok(map("entities", list(found)));
    }

    private Reply toggleWatching() {
        Account other = target(need("recipient"));
        if (other == me) throw new Fail("invalidRequest");
        if (me.following.remove(other.username) != null) return ok("ended", map());
        me.following.put(other.username, state.nextSeq());
        state.notify(other.username, me.username, "follow", "notification_user_followed", me.username, null);
        return ok("started", map());
    }

    private Reply getFollowers() {
        Account owner = target(need("username"));
        List<Account> list = state.accounts.values().stream().filter(a -> a.following.containsKey(owner.username))
                .sorted(Comparator.comparingLong((Account a) -> a.following.get(owner.username)).reversed())
                .collect(Collectors.toList());
        return objects(list.stream().map(a -> a.username).collect(Collectors.toList()));
    }

    private Reply getFollowing() {
        List<String> list = new ArrayList<>(target(need("username")).following.keySet());
        Collections.reverse(list);
        return objects(list);
    }

    private Reply objects(List<String> usernames) {
        List<Object> objects = new ArrayList<>();
        for (String u : page(usernames, pageNumber())) objects.add(map("author", state.userMap(u)));
        return ok(map("objects", objects));
    }

    private Reply getNotifications() {
        List<Note> mine = state.notes.stream().filter(n -> n.to.equals(me.username))
                .sorted(Comparator.comparingLong((Note n) -> n.seq).reversed()).collect(Collectors.toList());
        List<Object> maps = new ArrayList<>();
        for (Note n : page(mine, pageNumber())) maps.add(state.noteMap(n));
        return ok(map("notifications", list(maps)));
    }

    // ---- voices ----

    private Reply uploadVoice() {
        byte[] recording = file("voiceRecording");
        Voice v = new Voice();
        v.code = state.randomId(10);
        v.author = me.username;
        v.length = number("length");
        if (v.length < 1 || v.length > 60) throw new Fail("invalidRequest");
        v.exif = str("exif");
        v.tags = strings(str("tags"));
        v.name = mentions(need("name"), v.code);
        v.datetime = now();
        v.seq = state.nextSeq();
        String dir = "data/voice/" + me.username + "/" + v.code;
        write(dir + ".m4a", recording);
        if (hasFile("voiceImage")) {
            v.image = imageExtension(req.parts.get("voiceImage"));
            write(dir + "." + v.image, req.parts.get("voiceImage"));
        }
        if (hasFile("voiceImageFull")) {
            v.imageFull = imageExtension(req.parts.get("voiceImageFull"));
            write(dir + "-full." + v.imageFull, req.parts.get("voiceImageFull"));
        }
        state.voices.put(v.code, v);
        return ok(map("code", v.code));
    }

    private Reply removeVoice() {
        Voice v = voice();
        if (!v.author.equals(me.username)) throw new Fail("invalidRequest");
        state.voices.remove(v.code);
        state.notes.removeIf(n -> v.code.equals(n.voice));
        String dir = "data/voice/" + v.author + "/" + v.code;
        delete(dir + ".m4a");
        if (!v.image.isEmpty()) delete(dir + "." + v.image);
        if (!v.imageFull.isEmpty()) delete(dir + "-full." + v.imageFull);
        return ok(map());
    }

    private Reply playVoice() {
        Voice v = voice();
        v.plays.add(new Play(me.username, number("time"), now()));
        server.plays.add(Map.of("code", v.code, "time", need("time"), "username", me.username));
        return ok(map());
    }

    private Reply toggleAct(boolean like) {
        Voice v = voice();
        Map<String, Act> acts = like ? v.likes : v.shares;
        if (acts.remove(me.username) != null) return ok(like ? "disliked" : "unshared", map());
        acts.put(me.username, new Act(me.username, now(), state.nextSeq()));
        if (like) {
            state.notify(v.author, me.username, "like", "notification_voice_liked", v.code, v.code);
        } else {
            state.notify(v.author, me.username, "share", "notification_voice_shared", v.code, v.code);
        }
        return ok(like ? "liked" : "shared", map());
    }

    private Reply actors(Map<String, Act> acts) {
        List<String> users = acts.values().stream().sorted(Comparator.comparingLong(Act::seq).reversed())
                .map(Act::user).collect(Collectors.toList());
        return objects(users);
    }

    private Reply getTag() {
        List<String> tags = strings(need("tags")).stream().map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
        List<Voice> found = state.voices.values().stream().filter(v -> v.tags.stream()
                .map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toSet()).containsAll(tags)).collect(Collectors.toList());
        return ok(map("voices", list(state.voiceMaps(found, me.username, pageNumber()))));
    }

    private Reply getTags() {
        String query = str("tag") == null ? "" : str("tag").trim().toLowerCase(Locale.ROOT);
        Map<String, String> tags = new TreeMap<>(); // lower-case -> first spelling
        for (Voice v : state.voices.values()) {
            for (String t : v.tags) {
                if (t.toLowerCase(Locale.ROOT).contains(query)) tags.putIfAbsent(t.toLowerCase(Locale.ROOT), t);
            }
        }
        List<Object> entities = tags.values().stream().limit(MAX_FOUND).map(t -> map("name", t)).collect(Collectors.toList());
        return ok(map("entities", list(entities)));
    }

    // ---- comments ----

    private Reply getComments() {
        Voice v = voice();
        // Ascending; each top-level comment comes right after its replies (the client's list is reversed).
        List<Comment> ordered = new ArrayList<>();
        for (Comment top : v.comments) {
            if (top.parent != null) continue;
            for (Comment reply : v.comments) {
                if (top.id.equals(reply.parent)) ordered.add(reply);
            }
            ordered.add(top);
        }
        List<Object> maps = new ArrayList<>();
        for (Comment c : page(ordered, pageNumber())) maps.add(state.commentMap(c, v));
        return ok(map("comments", list(maps)));
    }

    private Reply writeComment() {
        Voice v = voice();
        String text = need("text").replace("\n", "").replace("\r", "");
        if (text.isBlank()) throw new Fail("missingParameters");
        Comment c = new Comment();
        String parent = str("reaction");
        if (parent != null && !parent.isEmpty()) {
            Comment p = comment(v, parent);
            c.parent = p.parent != null ? p.parent : p.id;
        }
        c.id = state.randomId(12);
        c.author = me.username;
        c.text = mentions(text, v.code);
        c.datetime = now();
        c.seq = state.nextSeq();
        v.comments.add(c);
        state.notify(v.author, me.username, "comment", "notification_voice_commented", v.code, v.code);
        return ok(map("id", c.id, "text", c.text));
    }

    private Reply removeComment() {
        Voice v = voice();
        Comment c = comment(v, need("id"));
        if (!c.author.equals(me.username) && !v.author.equals(me.username)) throw new Fail("invalidRequest");
        v.comments.removeIf(x -> x == c || c.id.equals(x.parent));
        return ok(map());
    }

    /** Turns @username of existing users into /mention,username/ and notifies them. */
    private String mentions(String text, String voiceCode) {
        Matcher m = MENTION.matcher(text);
        StringBuilder out = new StringBuilder();
        Set<String> mentioned = new LinkedHashSet<>();
        while (m.find()) {
            Account a = state.account(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(a == null ? m.group() : "/mention," + a.username + "/"));
            if (a != null) mentioned.add(a.username);
        }
        m.appendTail(out);
        for (String u : mentioned) {
            state.notify(u, me.username, "mention", "notification_user_mentioned", voiceCode, voiceCode);
        }
        return out.toString();
    }

    // ---- conversations ----

    private Reply getConversations(boolean requests) {
        List<Conv> list = new ArrayList<>();
        boolean incoming = false;
        for (Conv c : state.convs.values()) {
            Member m = c.members.get(me.username);
            if (m == null) continue;
            incoming |= m.pending;
            if (m.pending == requests) list.add(c);
        }
        list.sort(Comparator.comparingLong((Conv c) -> c.messageTime).reversed());
        List<Object> maps = new ArrayList<>();
        for (Conv c : page(list, pageNumber())) maps.add(state.convMap(c, me.username));
        Map<String, Object> data = map("conversations", list(maps));
        if (!requests && incoming) data.put("unreadRequest", true);
        return ok(data);
    }

    private Reply getMessages(boolean boxed) {
        Conv c = conv(false);
        List<Msg> list = c.messages.stream().filter(m -> !boxed || m.boxed).collect(Collectors.toList());
        List<Object> maps = new ArrayList<>();
        for (Msg m : page(list, pageNumber())) maps.add(state.msgMap(m, c));
        if (!boxed) c.members.get(me.username).read = now();
        return ok(map("messages", list(maps)));
    }

    private Reply boxMessage() {
        Conv c = conv(true);
        String code = need("code");
        Msg m = c.messages.stream().filter(x -> x.code.equals(code)).findFirst().orElseThrow(() -> new Fail("messageDoesNotExist"));
        m.boxed = !m.boxed;
        return ok(m.boxed ? "boxed" : "unboxed", map());
    }

    private Reply uploadMessage() {
        Conv c = conv(true);
        byte[] audio = file("message");
        Msg m = new Msg();
        m.code = state.randomId(12);
        m.author = me.username;
        m.length = Math.max(1, number("length"));
        if (!c.group) {
            m.authorPass = need("authorPass");
            m.recipientPass = need("recipientPass");
        }
        m.datetime = now();
        m.seq = state.nextSeq();
        write("data/messages/" + c.id + "/" + m.code + (c.group ? ".m4a" : ".enc"), audio);
        c.messages.add(m);
        c.messageTime = m.datetime;
        c.members.get(me.username).read = m.datetime;
        return ok(map("code", m.code));
    }

    private Reply conversationTimeSync() {
        conv(false).members.get(me.username).read = now();
        return ok(map());
    }

    private Reply requestConversation() {
        Account other = target(need("recipient"));
        if (other == me) throw new Fail("invalidRequest");
        for (Conv c : state.convs.values()) {
            if (!c.group && c.members.containsKey(me.username) && c.members.containsKey(other.username)) {
                Member mine = c.members.get(me.username);
                if (mine.pending) { // the other side asked first: accept
                    mine.pending = false;
                    mine.read = now();
                }
                return ok(map("id", c.id));
            }
        }
        Conv c = newConv(false);
        c.members.put(other.username, new Member(true, 0));
        return ok(map("id", c.id));
    }

    private Reply changeConversation() {
        List<String> picked = new ArrayList<>();
        for (String u : strings(need("recipientList"))) {
            Account a = state.account(u);
            if (a != null && a != me && !picked.contains(a.username)) picked.add(a.username);
        }
        Conv c;
        if (str("id") == null || str("id").isEmpty()) {
            if (picked.isEmpty()) throw new Fail("missingParameters");
            if (picked.size() + 1 > MAX_MEMBERS) throw new Fail("tooManyUsers");
            c = newConv(true);
            c.title = me.username + ", " + String.join(", ", picked);
        } else {
            c = conv(true);
            if (!c.group) throw new Fail("invalidRequest");
            picked.removeIf(c.members::containsKey);
            if (c.members.size() + picked.size() > MAX_MEMBERS) throw new Fail("tooManyUsers");
        }
        for (String u : picked) c.members.put(u, new Member(true, 0));
        return ok(map("id", c.id));
    }

    private Conv newConv(boolean group) {
        Conv c = new Conv();
        c.id = state.randomId(10);
        c.group = group;
        c.creator = me.username;
        c.messageTime = now();
        c.members.put(me.username, new Member(false, now()));
        state.convs.put(c.id, c);
        return c;
    }

    private Reply toggleUserConversation() {
        Conv c = conv(false);
        Member mine = c.members.get(me.username);
        String other = str("other");
        if (other != null && !other.isEmpty() && !other.equalsIgnoreCase(me.username)) {
            if (!me.username.equals(c.creator)) throw new Fail("invalidRequest");
            Account a = state.account(other);
            if (a == null || c.members.remove(a.username) == null) throw new Fail("targetDoesNotExist");
            return ok(map());
        }
        if (mine.pending) {
            mine.pending = false;
            mine.read = now();
            return ok(map("id", c.id));
        }
        leave(c);
        return ok(map());
    }

    private Reply deleteConversation() {
        Conv c = conv(false);
        if (c.group) {
            leave(c);
        } else {
            removeConv(c);
        }
        return ok(map());
    }

    /** The caller leaves a group; a leaving creator hands over to a random member or ends the group. */
    private void leave(Conv c) {
        if (!c.group) {
            removeConv(c);
            return;
        }
        c.members.remove(me.username);
        if (!me.username.equals(c.creator)) return;
        List<String> accepted = c.members.entrySet().stream().filter(e -> !e.getValue().pending)
                .map(Map.Entry::getKey).collect(Collectors.toList());
        if (accepted.isEmpty()) {
            removeConv(c);
        } else {
            c.creator = accepted.get(random.nextInt(accepted.size()));
        }
    }

    private void removeConv(Conv c) {
        state.convs.remove(c.id);
        Path dir = server.getFilesDir().resolve("data/messages/" + c.id);
        try (var files = Files.exists(dir) ? Files.list(dir) : Stream.<Path>empty()) {
            for (Iterator<Path> it = files.iterator(); it.hasNext(); ) Files.delete(it.next());
            Files.deleteIfExists(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Reply getConversationUsers() {
        Conv c = conv(false);
        List<String> users = new ArrayList<>(c.members.keySet());
        users.remove(c.creator);
        if (c.members.containsKey(c.creator)) users.add(0, c.creator);
        List<Object> maps = new ArrayList<>();
        for (String u : page(users, pageNumber())) {
            maps.add(map("author", state.userMap(u), "request", c.members.get(u).pending));
        }
        return ok(map("users", list(maps)));
    }

    private Reply saveConversation() {
        Conv c = conv(true);
        if (!c.group || !me.username.equals(c.creator)) throw new Fail("invalidRequest");
        if (hasFile("image")) {
            String id = state.randomId(16);
            write("data/messages/" + c.id + "/" + id + ".png", req.parts.get("image"));
            if (!c.image.isEmpty()) delete("data/messages/" + c.id + "/" + c.image + ".png");
            c.image = id;
            return ok(map("image", id));
        }
        String title = need("title").trim();
        if (title.isEmpty()) throw new Fail("missingParameters");
        c.title = title;
        return ok(map());
    }

    // ---- helpers ----

    private static Reply ok(Map<String, Object> data) {
        return ok("success", data);
    }

    private static Reply ok(String message, Map<String, Object> data) {
        return new Reply(true, message, data);
    }

    /** The list, or null (the key is left out) when it is empty. */
    private static List<Object> list(List<Object> list) {
        return list.isEmpty() ? null : list;
    }

    private String str(String name) {
        byte[] value = req.parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private String need(String name) {
        String value = str(name);
        if (value == null) throw new Fail("missingParameters");
        return value;
    }

    private long number(String name) {
        try {
            return Math.round(Double.parseDouble(need(name).trim()));
        } catch (NumberFormatException e) {
            throw new Fail("invalidRequest");
        }
    }

    private int pageNumber() {
        return str("page") == null ? 1 : (int) number("page");
    }

    private boolean hasFile(String name) {
        return req.parts.containsKey(name) && req.parts.get(name).length > 0;
    }

    private byte[] file(String name) {
        if (!hasFile(name)) throw new Fail("missingParameters");
        return req.parts.get(name);
    }

    private <T> T json(String text, Class<T> type) {
        try {
            T value = gson.fromJson(text, type);
            if (value == null) throw new Fail("invalidRequest");
            return value;
        } catch (JsonParseException e) {
            throw new Fail("invalidRequest");
        }
    }

    /** A JSON array string as strings; blank means none. */
    private List<String> strings(String text) {
        if (text == null || text.isBlank()) return new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (Object o : json(text, List.class)) {
            if (o != null && !text(o).isBlank()) values.add(text(o).trim());
        }
        return values;
    }

    /** A JSON value as text; whole numbers without ".0". */
    private static String text(Object value) {
        if (value instanceof Double d && d == Math.rint(d)) return Long.toString(d.longValue());
        return value == null ? "" : value.toString();
    }

    private Account target(String username) {
        Account a = state.account(username);
        if (a == null) throw new Fail("targetDoesNotExist");
        return a;
    }

    private Voice voice() {
        Voice v = state.voices.get(need("code"));
        if (v == null) throw new Fail("voiceDoesNotExist");
        return v;
    }

    private Comment comment(Voice v, String id) {
        return v.comments.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow(() -> new Fail("commentDoesNotExist"));
    }

    /** Conversation `id` of which the caller is a member (an accepted one when asked). */
    private Conv conv(boolean accepted) {
        Conv c = state.convs.get(need("id"));
        Member m = c == null ? null : c.members.get(me.username);
        if (m == null || accepted && m.pending) throw new Fail("conversationDoesNotExist");
        return c;
    }

    /** png, jpg, gif or webp from the file's first bytes; jpg when unknown. */
    static String imageExtension(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "gif";
        if (b.length > 11 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return "webp";
        return "jpg";
    }

    private void write(String relative, byte[] bytes) {
        try {
            Path path = server.getFilesDir().resolve(relative);
            Files.createDirectories(path.getParent());
            Files.write(path, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void delete(String relative) {
        try {
            Files.deleteIfExists(server.getFilesDir().resolve(relative));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
