// Stand-in server for the app's backend (server replacement, not app code): the in-memory state
// (users, relations, sessions, talk rooms, messages, groups, files, push queues), the shared clock
// and the views the client reads (friend, participant, read info, room).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

final class State {

    /** Friend relation codes as the client keeps them. */
    static final int FRIEND = 10, FAVORITE = 20, BLOCKED = 0, BANNED = -1, NONE = 100, RETIRED = 245, MYSELF = 200;

    static final class User {
        String key, nickname, comment = "", email, password, searchId, searchAvailable = "Y";
        String photo, thumb;
        boolean pushyn = true, automeadd = true;
        String pushsound = "s00", pushngstart, pushngend;
        String qrEnc, defgroupTid, uuid;
        long qrRkey, changed;
        int versionCode;
        boolean retired;
        final Map<String, Rel> rel = new HashMap<>();
    }

    static final class Rel {
        int relation = NONE;
        long changed;
        boolean frhist;
    }

    static final class Room {
        String tid, type, tit, mxm = "100", sndenc, ltxt;
        long grpid, md, rmd, rd;
        final Map<String, Member> members = new LinkedHashMap<>();
        final List<Msg> msgs = new ArrayList<>();
    }

    static final class Member {
        String key, mid, ptype = "Y", btype;
        long rd, joined;
        int rtime;
    }

    static final class Msg {
        String mid, tid, sndenc, txt, mdata;
        int mtype;
        long rd;
    }

    static final class Group {
        long id, changed;
        String name, tid;
        final Map<String, String> members = new LinkedHashMap<>();
    }

    static final class Blob {
        final byte[] data;
        final String type;

        Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    final String baseUrl;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();      // token -> userkey
    final Map<String, String> deviceUser = new HashMap<>();    // device uuid -> userkey
    final Map<String, String> deviceTokens = new HashMap<>();  // device uuid -> push token
    final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<String, Blob> files = new ConcurrentHashMap<>();
    String lastFile;
    final Map<String, String> mails = new HashMap<>();
    final List<Map<String, Object>> notices = new ArrayList<>();
    final List<Map<String, Object>> faqs = new ArrayList<>();
    final List<Map<String, Object>> recommendations = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final List<Map<String, Object>> eventEntries = new ArrayList<>();
    Map<String, Object> event;
    boolean maintenance, forceUpdate;

    private final SecureRandom random = new SecureRandom();
    private long last, seq = 1000;

    State(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** One strictly increasing millisecond clock for every timestamp the server hands out. */
    long now() {
        last = Math.max(System.currentTimeMillis(), last + 1);
        return last;
    }

    long nextSeq() {
        return ++seq;
    }

    String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    String randomText(int len) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    long randomLong(long bound) {
        return 1 + (random.nextLong() & Long.MAX_VALUE) % (bound - 1);
    }

    User user(String key) {
        return key == null ? null : users.get(key);
    }

    User liveUser(String key) {
        User u = user(key);
        return u == null || u.retired ? null : u;
    }

    String newSession(User u) {
        String t = token();
        sessions.put(t, u.key);
        return t;
    }

    /** Binds a device to a user (auto-login falls back to it); the device leaves its earlier user. */
    void bindDevice(User u, String uuid) {
        if (uuid == null) return;
        String prev = deviceUser.put(uuid, u.key);
        User p = user(prev);
        if (p != null && p != u && uuid.equals(p.uuid)) p.uuid = null;
        u.uuid = uuid;
    }

    // ---------------------------------------------------------------- relations and friend views

    int relation(User viewer, User x) {
        Rel r = viewer.rel.get(x.key);
        return r == null ? NONE : r.relation;
    }

    boolean isFriendOf(User owner, User x) {
        int r = relation(owner, x);
        return r == FRIEND || r == FAVORITE;
    }

    Rel rel(User owner, User x) {
        return owner.rel.computeIfAbsent(x.key, k -> new Rel());
    }

    void setRelation(User owner, User x, int relation) {
        Rel r = rel(owner, x);
        if (relation == FRIEND || relation == FAVORITE) r.frhist = true;
        r.relation = relation;
        r.changed = now();
    }

    /** Users whose friend entry the viewer keeps: own relations, recommenders, room partners. */
    List<User> related(User me) {
        List<User> out = new ArrayList<>();
        for (User x : users.values()) {
            if (isRelated(me, x)) out.add(x);
        }
        return out;
    }

    boolean isRelated(User me, User x) {
        return x != me && (me.rel.containsKey(x.key) || (me.automeadd && isFriendOf(x, me)) || sharesRoom(me, x));
    }

    private boolean sharesRoom(User a, User b) {
        for (Room r : rooms.values()) {
            if (r.members.containsKey(a.key) && r.members.containsKey(b.key)) return true;
        }
        return false;
    }

    long changedFor(User viewer, User x) {
        long c = x.changed;
        Rel a = viewer.rel.get(x.key), b = x.rel.get(viewer.key);
        if (a != null) c = Math.max(c, a.changed);
        if (b != null) c = Math.max(c, b.changed);
        return c;
    }

    Map<String, Object> friend(User viewer, User x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userkey", x.key);
        m.put("nickname", x.nickname);
        m.put("photourl", x.photo);
        m.put("photothumburl", x.thumb);
        m.put("comment", x.comment);
        Rel r = viewer.rel.get(x.key);
        m.put("relation", x == viewer ? MYSELF : x.retired ? RETIRED : r == null ? NONE : r.relation);
        m.put("changed", String.valueOf(changedFor(viewer, x)));
        m.put("versioncode", x.versionCode);
        m.put("frhist", r != null && r.frhist);
        return m;
    }

    // ---------------------------------------------------------------- rooms and messages

    Map<String, Object> participant(User x) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uidenc", x.key);
        m.put("nickname", x.nickname);
        m.put("comment", x.comment);
        m.put("photoPath", x.photo);
        m.put("photoThumbPath", x.thumb);
        return m;
    }

    /** Messages from others that the member has not read yet (system messages and blocked senders do not count). */
    int unread(Room r, Member m) {
        int n = 0;
        for (Msg g : r.msgs) {
            if (g.rd > m.rd && g.rd >= m.joined && g.mtype != 0 && !g.sndenc.equals(m.key)
                    && !blockedIn(r, m.key, g.sndenc)) n++;
        }
        return n;
    }

    /** In a 1:1 room a member who blocked the sender neither counts nor gets the sender's messages pushed. */
    boolean blockedIn(Room r, String memberKey, String senderKey) {
        if (!"N".equals(r.type)) return false;
        User m = user(memberKey), s = user(senderKey);
        if (m == null || s == null) return false;
        int rel = relation(m, s);
        return rel == BLOCKED || rel == BANNED;
    }

    List<Object> readInfo(Room r) {
        List<Object> l = new ArrayList<>();
        for (Member m : r.members.values()) {
            User u = user(m.key);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("uidenc", m.key);
            e.put("udn", u.nickname);
            e.put("mid", m.mid);
            e.put("ucnt", unread(r, m));
            e.put("rd", m.rd);
            l.add(e);
        }
        return l;
    }

    Map<String, Object> room(Room r, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", r.tid);
        m.put("type", r.type);
        m.put("tit", r.tit);
        m.put("mxm", r.mxm);
        m.put("sta", "V");
        m.put("grpid", r.grpid);
        m.put("md", r.md);
        m.put("rmd", r.rmd);
        m.put("rd", r.rd);
        m.put("sndenc", r.sndenc);
        m.put("ltxt", r.ltxt);
        List<Object> szenc = new ArrayList<>(), szdetail = new ArrayList<>();
        for (String k : r.members.keySet()) {
            szenc.add(k);
            szdetail.add(participant(user(k)));
        }
        m.put("szenc", szenc);
        m.put("szdetail", szdetail);
        m.put("rz", readInfo(r));
        Member me = r.members.get(viewer.key);
        if (me != null) {
            m.put("ptype", me.ptype);
            m.put("btype", me.btype);
            m.put("rtime", me.rtime);
        }
        return m;
    }

    Map<String, Object> message(Msg g) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("mid", g.mid);
        m.put("tid", g.tid);
        m.put("sndenc", g.sndenc);
        m.put("mtype", g.mtype);
        m.put("txt", g.txt);
        m.put("mdata", g.mdata);
        m.put("rd", g.rd);
        m.put("md", g.rd);
        m.put("sta", "V");
        return m;
    }

    /** The messages after {@code ld} the member may see, ascending or descending, at most {@code limit}. */
    List<Object> messagesAfter(Room r, Member m, long ld, boolean asc, int limit) {
        List<Msg> l = new ArrayList<>();
        for (Msg g : r.msgs) {
            if (g.rd > ld && g.rd >= m.joined) l.add(g);
        }
        if (!asc) java.util.Collections.reverse(l);
        List<Object> out = new ArrayList<>();
        for (Msg g : l) {
            if (out.size() >= limit) break;
            out.add(message(g));
        }
        return out;
    }

    Msg addMessage(Room r, User from, int mtype, String txt, String mdata) {
        Msg g = new Msg();
        g.mid = "M" + nextSeq();
        g.tid = r.tid;
        g.sndenc = from.key;
        g.mtype = mtype;
        g.txt = txt == null ? "" : txt;
        g.mdata = mdata;
        g.rd = now();
        r.msgs.add(g);
        r.md = r.rmd = r.rd = g.rd;
        r.sndenc = from.key;
        if (mtype != 0) r.ltxt = g.txt;
        return g;
    }

    /** A system message: {"sysmsg":{"type":..,"usrsenc":[{"uidenc","udn"}..],...}} sent by the actor. */
    Msg sysMessage(Room r, User actor, String type, List<User> usrs, String udn, String gnm) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("type", type);
        if (usrs != null) {
            List<Object> l = new ArrayList<>();
            for (User u : usrs) {
                Map<String, Object> e = new LinkedHashMap<>();
                e.put("uidenc", u.key);
                e.put("udn", u.nickname);
                l.add(e);
            }
            s.put("usrsenc", l);
        }
        s.put("udn", udn);
        s.put("gnm", gnm);
        Map<String, Object> md = new LinkedHashMap<>();
        md.put("sysmsg", s);
        return addMessage(r, actor, 0, "", Json.write(md));
    }

    Member join(Room r, User u) {
        Member m = new Member();
        m.key = u.key;
        m.btype = u.pushsound;
        m.joined = now();
        r.members.put(u.key, m);
        r.md = m.joined;
        Group g = groups.get(r.grpid);
        if (g != null) {
            g.members.put(u.key, "M");
            g.changed = m.joined;
        }
        return m;
    }

    /** Takes the user out of the room (and its group); 1:1 and multi rooms go when empty. */
    void leave(Room r, User u) {
        r.members.remove(u.key);
        r.md = now();
        Group g = groups.get(r.grpid);
        if (g != null) {
            g.members.remove(u.key);
            g.changed = r.md;
        }
        if (r.members.isEmpty() && g == null) rooms.remove(r.tid);
    }

    /** The user leaves the room, with the system message and push the other members get. */
    void leaveAndTell(Room r, User u) {
        Group g = groups.get(r.grpid);
        if (g != null) sysMessage(r, u, "g.o", List.of(u), null, null);
        else sysMessage(r, u, "t.o", null, u.nickname, null);
        leave(r, u);
        for (String k : r.members.keySet()) {
            if (g != null) {
                push(user(k), meta("g.o", r.tid, g.id, u), "P_7301", List.of(u.nickname, g.name),
                        u.nickname + " left " + g.name, u);
            } else {
                push(user(k), meta("t.o", r.tid, 0, u), null, null, "", u);
            }
        }
    }

    Map<String, Object> group(Group g, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupid", g.id);
        m.put("groupname", g.name);
        m.put("memCnt", g.members.size());
        m.put("changed", String.valueOf(g.changed));
        m.put("tid", g.tid);
        m.put("memberstatus", g.members.get(viewer.key));
        return m;
    }

    // ---------------------------------------------------------------- push

    /**
     * Queues a GCM payload for the user's device (nothing when the device gave no token).
     * meta = the "m" object (c, g, tid, uidenc, u); locKey/args = the "pattern"; msg = default text.
     */
    void push(User to, Map<String, Object> meta, String locKey, List<String> args, String msg, User about) {
        push(to, meta, locKey, args, msg, about, to.pushsound);
    }

    void push(User to, Map<String, Object> meta, String locKey, List<String> args, String msg, User about, String sound) {
        String dt = to.uuid == null ? null : deviceTokens.get(to.uuid);
        if (dt == null || dt.isEmpty()) return;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("m", Json.write(meta));
        if (locKey != null) {
            Map<String, Object> pat = new LinkedHashMap<>();
            pat.put("loc-key", locKey);
            if (args != null && !args.isEmpty()) pat.put("loc-args", args);
            p.put("pattern", Json.write(pat));
        }
        p.put("msg", msg == null ? "" : msg);
        p.put("sound", sound);
        if (about != null) {
            p.put("sukey", about.key);
            if (about.thumb != null) p.put("thumb", about.thumb);
        }
        pushes.computeIfAbsent(dt, k -> new ArrayList<>()).add(p);
    }

    static Map<String, Object> meta(String c, String tid, long g, User from) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", c);
        m.put("tid", tid);
        if (g != 0) m.put("g", g);
        if (from != null) m.put("uidenc", from.key);
        return m;
    }

    /** Tells everyone who keeps a friend entry of the user that the entry changed ("f.c", or "r.m" on retire). */
    void pushFriendChange(User about, String c) {
        for (User x : users.values()) {
            if (!x.retired && isRelated(x, about)) push(x, meta(c, null, 0, about), null, null, "", about);
        }
    }

    // ---------------------------------------------------------------- files

    String store(byte[] data, String type) {
        String ext = type.endsWith("png") ? ".png" : type.endsWith("jpeg") ? ".jpg" : type.endsWith("mp4") ? ".mp4" : "";
        String id = "f" + nextSeq() + ext;
        files.put(id, new Blob(data, type));
        lastFile = baseUrl + "/files/" + id;
        return lastFile;
    }

    static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I') return "image/gif";
        return "application/octet-stream";
    }

    /** Stores an image and a JPEG copy scaled to at most {@code max} px; returns {original, thumbnail} URLs. */
    String[] storeImage(byte[] data, int max) {
        String orig = store(data, imageType(data));
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src == null) return new String[] {orig, orig};
            double s = Math.min(1.0, (double) max / Math.max(src.getWidth(), src.getHeight()));
            int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
            BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(t, "jpg", out);
            return new String[] {orig, store(out.toByteArray(), "image/jpeg")};
        } catch (IOException e) {
            return new String[] {orig, orig};
        }
    }
}
