// Stand-in server for the app's backend (server replacement, not app code): friends — lists,
// recommendations, search by id / QR code / invite link, adding, relation changes, incremental
// sync and the "shake" search by location.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Handler;

final class Friends {

    /** Two shakes match when at most this far apart in time (ms) and in space (km). */
    static final long SHAKE_WINDOW = 15000;
    static final double SHAKE_KM = 5;

    private static final class Shake {
        State.User user;
        String geoid;
        double x, y;
        long time;
    }

    private final State st;
    private final List<Shake> shakes = new ArrayList<>();

    Friends(State st) {
        this.st = st;
    }

    void register(Map<String, Handler> r) {
        r.put("/rpc/friends/list", this::list);
        r.put("/rpc/friends/recommendlist", this::recommendlist);
        r.put("/rpc/friends/blocklist", this::blocklist);
        r.put("/rpc/friends/checkfriendversion", this::changedSince);
        r.put("/rpc/friends/searchfriend", this::searchfriend);
        r.put("/rpc/friends/searchbyqrcode", this::searchbyqrcode);
        r.put("/rpc/friends/invitecode", this::invitecode);
        r.put("/rpc/friends/updatefriendinfo", this::updatefriendinfo);
        r.put("/rpc/friends/changefriendstate", this::changefriendstate);
        r.put("/rpc/friends/changerecommendstate", this::changefriendstate);
        r.put("/rpc/friends/geo/send", this::geoSend);
        r.put("/rpc/friends/geo/near", this::geoNear);
    }

    private void list(Call c) throws Fail {
        State.User me = c.me();
        List<Object> l = new ArrayList<>();
        for (State.User x : st.users.values()) {
            if (x != me && st.isFriendOf(me, x)) l.add(st.friend(me, x));
        }
        c.out.put("data", l);
    }

    /** Users who added the caller and whom the caller has neither added nor blocked. */
    private void recommendlist(Call c) throws Fail {
        State.User me = c.me();
        List<Object> l = new ArrayList<>();
        for (State.User x : st.users.values()) {
            if (me.automeadd && x != me && !x.retired && st.isFriendOf(x, me) && st.relation(me, x) == State.NONE) {
                l.add(st.friend(me, x));
            }
        }
        c.out.put("data", l);
    }

    private void blocklist(Call c) throws Fail {
        State.User me = c.me();
        List<Object> l = new ArrayList<>();
        for (State.User x : st.users.values()) {
            int r = st.relation(me, x);
            if (x != me && (r == State.BLOCKED || r == State.BANNED)) l.add(st.friend(me, x));
        }
        c.out.put("data", l);
    }

    /** Friend entries (own relations, recommenders, room partners) changed after lastcheck. */
    private void changedSince(Call c) throws Fail {
        State.User me = c.me();
        long since = c.l("lastcheck", 0);
        List<Object> l = new ArrayList<>();
        for (State.User x : st.related(me)) {
            if (st.changedFor(me, x) > since) l.add(st.friend(me, x));
        }
        c.out.put("data", l);
    }

    private void searchfriend(Call c) throws Fail {
        State.User me = c.me();
        String id = c.p("searchId");
        for (State.User x : st.users.values()) {
            if (id != null && !x.retired && "Y".equals(x.searchAvailable) && id.trim().equalsIgnoreCase(x.searchId)) {
                c.out.put("data", st.friend(me, x));
                return;
            }
        }
        c.out.put("data", Map.of("relation", State.BANNED));
    }

    private State.User byQrCode(Call c) throws Fail {
        for (State.User x : st.users.values()) {
            if (!x.retired && x.qrEnc.equals(c.p("enc")) && String.valueOf(x.qrRkey).equals(c.p("rkey"))) return x;
        }
        throw new Fail(StubServer.E_NO_USER, "no such user");
    }

    private void searchbyqrcode(Call c) throws Fail {
        State.User me = c.me();
        c.out.put("data", st.friend(me, byQrCode(c)));
    }

    /** Opening someone's invite link makes the two friends both ways. */
    private void invitecode(Call c) throws Fail {
        State.User me = c.me();
        State.User x = byQrCode(c);
        if (x == me) throw new Fail(StubServer.E_NO_USER, "own invitation");
        if (!st.isFriendOf(me, x)) st.setRelation(me, x, State.FRIEND);
        if (!st.isFriendOf(x, me)) {
            st.setRelation(x, me, State.FRIEND);
            st.push(x, State.meta("f.c", null, 0, me), null, null, "", me);
        }
        c.out.put("data", st.friend(me, x));
    }

    /** Adds the listed users as friends; answers the caller's entries changed since lastcheck. */
    private void updatefriendinfo(Call c) throws Fail {
        State.User me = c.me();
        for (Object o : c.list("friendList")) {
            State.User x = o instanceof Map ? st.liveUser(String.valueOf(((Map<?, ?>) o).get("userkey"))) : null;
            if (x == null || x == me) continue;
            if (st.relation(me, x) != State.FAVORITE) st.setRelation(me, x, State.FRIEND);
            added(me, x);
        }
        changedSince(c);
    }

    /** friendstate F friend, FF favourite, B block, UB unblock, BD ban for good. */
    private void changefriendstate(Call c) throws Fail {
        State.User me = c.me();
        String state = c.p("friendstate");
        boolean all = true;
        for (Object o : c.list("userkeyarr")) {
            State.User x = st.user(String.valueOf(o));
            if (x == null || x == me) {
                all = false;
                continue;
            }
            if ("F".equals(state)) {
                st.setRelation(me, x, State.FRIEND);
                added(me, x);
            } else if ("FF".equals(state)) {
                st.setRelation(me, x, State.FAVORITE);
                added(me, x);
            } else if ("B".equals(state)) {
                st.setRelation(me, x, State.BLOCKED);
            } else if ("UB".equals(state)) {
                st.setRelation(me, x, st.rel(me, x).frhist ? State.FRIEND : State.NONE);
            } else if ("BD".equals(state)) {
                st.setRelation(me, x, State.BANNED);
            } else {
                throw new Fail(StubServer.E_BAD_REQUEST, "unknown friendstate");
            }
        }
        c.out.put("updateresult", all);
    }

    /** The added user, unless already a friend back, gets the caller recommended ("f.c"). */
    private void added(State.User me, State.User x) {
        if (x.automeadd && st.relation(x, me) == State.NONE) {
            st.push(x, State.meta("f.c", null, 0, me), null, null, "", me);
        }
    }

    // ---------------------------------------------------------------- shake search

    private void geoSend(Call c) throws Fail {
        Shake s = new Shake();
        s.user = c.me();
        s.geoid = c.p("geoid");
        s.x = c.d("x");
        s.y = c.d("y");
        s.time = st.now();
        // A user has one shake at a time; old ones are dropped.
        shakes.removeIf(o -> o.time < s.time - 4 * SHAKE_WINDOW || o.user == s.user);
        for (Shake o : matches(s)) {
            st.push(o.user, push(o.geoid), null, null, "", s.user);
            st.push(s.user, push(s.geoid), null, null, "", o.user);
        }
        shakes.add(s);
        c.out.put("geoid", s.geoid);
    }

    private void geoNear(Call c) throws Fail {
        State.User me = c.me();
        Shake mine = null;
        for (Shake s : shakes) {
            if (s.user == me) mine = s;
        }
        List<Object> l = new ArrayList<>();
        if (mine != null) {
            for (Shake o : matches(mine)) l.add(st.friend(me, o.user));
        }
        c.out.put("geoid", c.p("geoid"));
        c.out.put("data", l);
    }

    /** Other users' shakes close to this one in time and place, nearest first. */
    private List<Shake> matches(Shake s) {
        List<Shake> l = new ArrayList<>();
        for (Shake o : shakes) {
            if (o.user != s.user && !o.user.retired && Math.abs(o.time - s.time) <= SHAKE_WINDOW && km(s, o) <= SHAKE_KM) l.add(o);
        }
        l.sort(Comparator.comparingDouble(o -> km(s, o)));
        return l;
    }

    private static Map<String, Object> push(String geoid) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("c", "h.f");
        m.put("u", geoid);
        return m;
    }

    /** Great-circle distance; x is the longitude, y the latitude. */
    private static double km(Shake a, Shake b) {
        double p1 = Math.toRadians(a.y), p2 = Math.toRadians(b.y);
        double dp = p2 - p1, dl = Math.toRadians(b.x - a.x);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
