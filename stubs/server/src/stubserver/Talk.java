// Stand-in server for the app's backend (server replacement, not app code): talk rooms —
// room list, create, leave, invite, per-room settings, messages and read receipts, group rooms,
// and photo / video uploads.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Handler;

final class Talk {

    private final State st;

    Talk(State st) {
        this.st = st;
    }

    void register(Map<String, Handler> r) {
        r.put("/rpc/talk/thread/get", this::threads);
        r.put("/rpc/talk/thread/create", this::create);
        r.put("/rpc/talk/thread/leave", this::leave);
        r.put("/rpc/talk/thread/invite", this::invite);
        r.put("/rpc/talk/thread/config", this::config);
        r.put("/rpc/talk/msg/get", this::messages);
        r.put("/rpc/talk/msg/add", this::add);
        r.put("/rpc/talk/msg/remove", this::read);
        r.put("/rpc/talk/group/list", this::groups);
        r.put("/rpc/talk/group/addmember", this::addmember);
        r.put("/rpc/talk/group/deletemember", this::deletemember);
        r.put("/rpc/app/imagegateway/uploadtalkimage", this::uploadtalkimage);
        r.put("/rpc/app/imagegateway/uploadmovie", this::uploadmovie);
    }

    /** The room, when the caller is one of its members. */
    private State.Room room(Call c, State.User me) throws Fail {
        State.Room r = st.rooms.get(c.p("tid"));
        if (r == null || !r.members.containsKey(me.key)) throw new Fail(StubServer.E_BAD_REQUEST, "not a member of the room");
        return r;
    }

    // ---------------------------------------------------------------- rooms

    /** The caller's rooms changed after md. */
    private void threads(Call c) throws Fail {
        State.User me = c.me();
        long since = c.l("md", 0);
        List<Object> l = new ArrayList<>();
        for (State.Room r : st.rooms.values()) {
            if (r.members.containsKey(me.key) && r.md > since) l.add(st.room(r, me));
        }
        c.out.put("threads", l);
    }

    /** A 1:1 room ("N", reused while both are in it) or a multi room ("Y") with the senders. */
    private void create(Call c) throws Fail {
        State.User me = c.me();
        String type = "Y".equals(c.p("type")) ? "Y" : "N";
        Set<State.User> people = new LinkedHashSet<>();
        people.add(me);
        for (Object o : c.list("senders")) {
            State.User u = st.liveUser(String.valueOf(o));
            if (u != null) people.add(u);
        }
        if (people.size() < 2 || ("N".equals(type) && people.size() != 2)) throw new Fail(StubServer.E_BAD_REQUEST, "bad members");
        if ("N".equals(type)) {
            for (State.Room r : st.rooms.values()) {
                if ("N".equals(r.type) && r.members.size() == 2 && people.stream().allMatch(u -> r.members.containsKey(u.key))) {
                    c.out.put("thread", st.room(r, me));
                    return;
                }
            }
        }
        State.Room r = new State.Room();
        r.tid = "T" + st.nextSeq();
        r.type = type;
        String tit = c.p("tit") == null ? "" : c.p("tit");
        r.tit = tit.length() > 40 ? tit.substring(0, 40) : tit;
        if (c.p("mxm") != null) r.mxm = c.p("mxm");
        for (State.User u : people) st.join(r, u);
        r.rmd = r.md;
        st.rooms.put(r.tid, r);
        List<State.User> others = new ArrayList<>(people);
        others.remove(me);
        if ("Y".equals(type)) st.sysMessage(r, me, "t.i", others, null, null);
        for (State.User u : others) st.push(u, State.meta("t.i", r.tid, 0, me), null, null, "", me);
        c.out.put("thread", st.room(r, me));
    }

    private void leave(Call c) throws Fail {
        State.User me = c.me();
        st.leaveAndTell(room(c, me), me);
    }

    /** Adds the senders not in the room yet; the owner may join an own open-talk room. */
    private void invite(Call c) throws Fail {
        State.User me = c.me();
        State.Room r = st.rooms.get(c.p("tid"));
        if (r == null || !(r.members.containsKey(me.key) || r.tid.equals(me.defgroupTid))) {
            throw new Fail(StubServer.E_BAD_REQUEST, "not a member of the room");
        }
        List<State.User> added = new ArrayList<>();
        for (Object o : c.list("senders")) {
            State.User u = st.liveUser(String.valueOf(o));
            if (u != null && !r.members.containsKey(u.key)) {
                st.join(r, u);
                added.add(u);
            }
        }
        if (added.isEmpty()) return;
        st.sysMessage(r, me, "t.i", added, null, null);
        for (String k : r.members.keySet()) {
            if (!k.equals(me.key)) st.push(st.user(k), State.meta("t.i", r.tid, r.grpid, me), null, null, "", me);
        }
    }

    /** The caller's alarm setting for the room; an empty ptype is the "name only" option (A). */
    private void config(Call c) throws Fail {
        State.User me = c.me();
        State.Room r = room(c, me);
        State.Member m = r.members.get(me.key);
        m.ptype = c.p("ptype") == null ? "A" : c.p("ptype");
        if (c.p("btype") != null) m.btype = c.p("btype");
        m.rtime = (int) c.l("rtime", m.rtime);
        r.md = st.now();
    }

    // ---------------------------------------------------------------- messages

    private Map<String, Object> mex(State.Room r, State.User me, long ld, boolean asc, int limit) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("messages", st.messagesAfter(r, r.members.get(me.key), ld, asc, limit));
        m.put("messagereadinfo", st.readInfo(r));
        return m;
    }

    private void messages(Call c) throws Fail {
        State.User me = c.me();
        State.Room r = room(c, me);
        c.out.put("mexResponse", mex(r, me, c.l("ld", 0), c.b("asc", true), (int) c.l("limit", 100)));
    }

    private void add(Call c) throws Fail {
        State.User me = c.me();
        State.Room r = room(c, me);
        int mtype = (int) c.l("mtype", 1);
        State.Msg g = st.addMessage(r, me, mtype, c.p("txt"), c.p("mdata"));
        State.Member sender = r.members.get(me.key);
        sender.rd = g.rd;
        sender.mid = g.mid;
        for (State.Member m : r.members.values()) {
            if (m != sender && !st.blockedIn(r, m.key, me.key)) pushMessage(r, m, me, g);
        }
        c.out.put("msg", st.message(g));
        c.out.put("mex", Map.of("mexResponse", mex(r, me, c.l("ld", 0), true, 100)));
    }

    /**
     * "m.a" to a member, worded by the member's alarm setting for the room: Y name and message,
     * A name only, H a fixed text, N no notification (the push still makes the app fetch).
     * Patterns: P_7201 text [name, text], P_7202 name only [name], P_7203 fixed text [],
     * P_7204 photo, P_7205 stamp, P_7206 knock, P_7207 contact, P_7208 screenshot, P_7209 video [name].
     */
    private void pushMessage(State.Room r, State.Member m, State.User from, State.Msg g) {
        String name = from.nickname, key, text;
        List<String> args = List.of(name);
        if ("N".equals(m.ptype)) {
            key = null;
            text = "";
            args = null;
        } else if ("H".equals(m.ptype)) {
            key = "P_7203";
            text = "You have a new message";
            args = null;
        } else if ("A".equals(m.ptype)) {
            key = "P_7202";
            text = name + " sent you a message";
        } else if (g.mtype == 1) {
            key = "P_7201";
            text = name + ": " + g.txt;
            args = List.of(name, g.txt);
        } else {
            String[][] kinds = {{"4", "P_7204", " sent a photo"}, {"2", "P_7205", " sent a stamp"}, {"10", "P_7206", " knocked"},
                    {"6", "P_7207", " sent a contact"}, {"11", "P_7208", " took a screenshot of the talk"}, {"9", "P_7209", " sent a video"}};
            key = "P_7202";
            text = name + " sent you a message";
            for (String[] k : kinds) {
                if (k[0].equals(String.valueOf(g.mtype))) {
                    key = k[1];
                    text = name + k[2];
                }
            }
        }
        st.push(st.user(m.key), State.meta("m.a", r.tid, 0, from), key, args, text, from, m.btype);
    }

    /** Read receipt: the caller has read up to the newest listed message. */
    private void read(Call c) throws Fail {
        State.User me = c.me();
        State.Room r = room(c, me);
        State.Member m = r.members.get(me.key);
        State.Msg newest = null;
        for (Object o : c.list("mids")) {
            for (State.Msg g : r.msgs) {
                if (g.mid.equals(o) && g.rd >= m.joined && (newest == null || g.rd > newest.rd)) newest = g;
            }
        }
        if (newest == null || newest.rd <= m.rd) return;
        m.rd = newest.rd;
        m.mid = newest.mid;
        r.md = st.now();
        for (String k : r.members.keySet()) {
            if (!k.equals(me.key)) st.push(st.user(k), State.meta("m.r", r.tid, 0, me), null, null, "", me);
        }
    }

    // ---------------------------------------------------------------- group rooms

    private void groups(Call c) throws Fail {
        State.User me = c.me();
        long since = c.l("lastcheck", 0);
        List<Object> l = new ArrayList<>();
        for (State.Group g : st.groups.values()) {
            if (g.members.containsKey(me.key) && g.changed > since) l.add(st.group(g, me));
        }
        c.out.put("data", l);
    }

    private State.Group group(Call c, State.User me) throws Fail {
        State.Group g = st.groups.get(c.l("groupid", 0));
        if (g == null || !g.members.containsKey(me.key)) throw new Fail(StubServer.E_BAD_REQUEST, "not a member of the group");
        return g;
    }

    /** Members add users to the group room directly (the app has no screen to accept an invitation). */
    private void addmember(Call c) throws Fail {
        State.User me = c.me();
        State.Group g = group(c, me);
        State.Room r = st.rooms.get(g.tid);
        List<State.User> usrs = new ArrayList<>();
        usrs.add(me);
        for (Object o : c.list("userkeyList")) {
            State.User u = st.liveUser(String.valueOf(o));
            if (u != null && !r.members.containsKey(u.key)) {
                st.join(r, u);
                usrs.add(u);
            }
        }
        if (usrs.size() > 1) {
            st.sysMessage(r, me, "g.i", usrs, null, null);
            for (String k : r.members.keySet()) {
                State.User u = st.user(k);
                if (u == me) continue;
                boolean isNew = usrs.contains(u);
                st.push(u, State.meta("g.i", r.tid, g.id, me), isNew ? "P_7300" : null, isNew ? List.of(me.nickname, g.name) : null,
                        isNew ? me.nickname + " invited you to " + g.name : "", me);
            }
        }
        c.out.put("changeresult", true);
    }

    /** Leaving a group room (the app only ever lists the caller). */
    private void deletemember(Call c) throws Fail {
        State.User me = c.me();
        State.Group g = group(c, me);
        List<Object> keys = c.list("userkeyList");
        if (keys.size() != 1 || !me.key.equals(keys.get(0))) throw new Fail(StubServer.E_BAD_REQUEST, "only leaving is supported");
        st.leaveAndTell(st.rooms.get(g.tid), me);
        c.out.put("changeresult", true);
    }

    // ---------------------------------------------------------------- uploads

    private void uploadtalkimage(Call c) throws Fail {
        c.me();
        byte[] img = c.files.get("images");
        if (img == null) throw new Fail(StubServer.E_BAD_REQUEST, "no image");
        String[] urls = st.storeImage(img, 300);
        Map<String, Object> images = new LinkedHashMap<>();
        images.put("ORGIMG_PATH", urls[0]);
        images.put("THUMB_PATH", urls[1]);
        c.out.put("data", Map.of("images", images));
    }

    private void uploadmovie(Call c) throws Fail {
        c.me();
        byte[] mp4 = c.files.get("mp4");
        if (mp4 == null) throw new Fail(StubServer.E_BAD_REQUEST, "no video");
        c.out.put("data", Map.of("mp4", st.store(mp4, "video/mp4")));
    }
}
