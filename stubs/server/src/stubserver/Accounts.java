// Stand-in server for the app's backend (server replacement, not app code): accounts and
// settings — auto-login, version info, events, device tokens, registration, e-mail login,
// password reset, retire, profile, push and account settings, news, FAQ, reports, stamp lists.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubserver.StubServer.Call;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Handler;

final class Accounts {

    /** The newest version code and name the server knows of. */
    static final int LATEST_VERSION = 1;
    static final String PUBLIC_VERSION = "1.0";
    static final String MARKET_URL = "market://details?id=jp.elbeza.ccnmsg";

    private final State st;

    Accounts(State st) {
        this.st = st;
    }

    void register(Map<String, Handler> r) {
        r.put("/rpc/userauth/autologin", this::autologin);
        r.put("/rpc/app/version/versioninfo", this::versioninfo);
        r.put("/rpc/event/info", this::eventInfo);
        r.put("/rpc/event/registration", this::eventRegistration);
        r.put("/rpc/userauth/resetdtoken", this::resetdtoken);
        r.put("/rpc/user/registmember", this::registmember);
        r.put("/rpc/user/registmemberwithphoto", this::registmember);
        r.put("/rpc/userauth/loginbyemailaddress", this::login);
        r.put("/rpc/user/saveprivatepassword", this::saveprivatepassword);
        r.put("/rpc/user/retire/retiremember", this::retiremember);
        r.put("/rpc/setting/faq", this::faq);
        r.put("/rpc/setting/info/notice", this::notice);
        r.put("/rpc/setting/profile/changemyphoto", this::changemyphoto);
        r.put("/rpc/setting/profile/changenickname", this::changenickname);
        r.put("/rpc/setting/profile/changecomment", this::changecomment);
        r.put("/rpc/setting/profile/setsearchid", this::setsearchid);
        r.put("/rpc/setting/profile/changesearchavailable", this::changesearchavailable);
        r.put("/rpc/setting/profile/deletemyphoto", this::deletemyphoto);
        r.put("/rpc/setting/profile/bigsizeimage", this::bigsizeimage);
        r.put("/rpc/setting/push/changepushset", this::changepushset);
        r.put("/rpc/setting/friend/changeautoregist", this::changeautoregist);
        r.put("/rpc/setting/account/changemailpwd", this::changemailpwd);
        r.put("/rpc/setting/account/checkmailpwd", this::checkmailpwd);
        r.put("/rpc/setting/etc/notify", this::notifyUser);
        r.put("/rpc/stamp/cachedmylist", this::cachedmylist);
        r.put("/rpc/stamp/todayrecolist", this::todayrecolist);
    }

    // ---------------------------------------------------------------- start-up

    /** Restores the session of the user behind the token, else of the user bound to the device. */
    private void autologin(Call c) throws Fail {
        if (st.forceUpdate) throw new Fail(StubServer.E_FORCE_UPDATE, "update required");
        State.User u = c.user != null ? c.user : st.liveUser(st.deviceUser.get(c.p("uuid")));
        if (u == null) throw new Fail(StubServer.E_NO_SUCH_USER, "no such user");
        c.loggedIn(u, st.newSession(u));
        c.out.put("appVersion", (float) Math.max(LATEST_VERSION, c.l("clientVersionCode", 0)));
        c.out.put("minAppVersion", 0);
    }

    private void versioninfo(Call c) {
        int code = (int) c.l("clientVersionCode", 0);
        int latest = st.forceUpdate ? code + 1 : Math.max(LATEST_VERSION, code);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("version", latest);
        d.put("publicVersion", st.forceUpdate ? latest + ".0" : PUBLIC_VERSION);
        d.put("updateUrl", MARKET_URL);
        d.put("marketUrl", MARKET_URL);
        d.put("minVersion", st.forceUpdate ? latest : 0);
        d.put("reviewVersion", 0);
        d.put("isReview", false);
        c.out.put("data", d);
    }

    private void eventInfo(Call c) {
        List<Object> l = new ArrayList<>();
        if (st.event != null) l.add(st.event);
        c.out.put("data", l);
    }

    @SuppressWarnings("unchecked")
    private void eventRegistration(Call c) throws Fail {
        State.User me = c.me();
        for (Object o : c.list("eventList")) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
            e.put("userkey", me.key);
            st.eventEntries.add(e);
        }
    }

    /** Stores (or clears) the push token of the caller's device, or of the device uuid before any session. */
    private void resetdtoken(Call c) {
        String uuid = c.user != null && c.user.uuid != null ? c.user.uuid : c.p("uuid");
        if (uuid == null) return;
        if (c.p("deviceToken") == null) st.deviceTokens.remove(uuid);
        else st.deviceTokens.put(uuid, c.p("deviceToken"));
    }

    // ---------------------------------------------------------------- account

    private void registmember(Call c) throws Fail {
        String nick = c.p("nickname") == null ? "" : c.p("nickname").trim();
        if (nick.isEmpty() || nick.length() > 20) throw new Fail(StubServer.E_INVALID_NAME, "invalid nickname");
        State.User u = new State.User();
        do {
            u.key = "U" + st.randomText(12);
        } while (st.users.containsKey(u.key));
        u.nickname = nick;
        u.versionCode = (int) c.l("clientVersionCode", 0);
        u.qrEnc = st.randomText(16);
        u.qrRkey = st.randomLong(1000000000000L);
        if (c.files.get("images") != null) setPhoto(u, c.files.get("images"));
        u.changed = st.now();
        st.users.put(u.key, u);

        // The user's own "open talk" room: a group room without members that the owner joins later.
        State.Group g = new State.Group();
        g.id = st.nextSeq();
        g.name = nick;
        State.Room r = new State.Room();
        r.tid = "T" + st.nextSeq();
        r.type = "C";
        r.tit = nick;
        r.grpid = g.id;
        r.md = r.rmd = g.changed = st.now();
        g.tid = r.tid;
        st.groups.put(g.id, g);
        st.rooms.put(r.tid, r);
        u.defgroupTid = r.tid;

        st.bindDevice(u, c.p("uuid"));
        c.loggedIn(u, st.newSession(u));
        c.out.put("nickname", u.nickname);
        c.out.put("photourl", u.photo);
        c.out.put("photothumburl", u.thumb);
        c.out.put("comment", u.comment);
        c.out.put("cpw", c.token);
        c.out.put("defgroupTid", u.defgroupTid);
        c.out.put("qrcode", qrcode(u));
        c.out.put("allow_id_search", true);
    }

    /** E-mail login (moving to a new device): the account's earlier device is logged out. */
    private void login(Call c) throws Fail {
        State.User u = byEmail(c.p("loginid"), null);
        if (u == null || u.password == null || !u.password.equals(c.p("password"))) {
            throw new Fail(StubServer.E_NO_USER, "no such account");
        }
        String uuid = c.p("uuid");
        if (u.uuid != null && !u.uuid.equals(uuid)) {
            st.push(u, State.meta("out", null, 0, null), null, null, "Logged in from another device", u);
            st.deviceUser.remove(u.uuid, u.key);
            u.uuid = null;
            st.sessions.values().removeIf(u.key::equals);
        }
        st.bindDevice(u, uuid);
        c.loggedIn(u, st.newSession(u));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("comment", u.comment);
        d.put("nickname", u.nickname);
        d.put("pushngend", u.pushngend);
        d.put("pushngstart", u.pushngstart);
        d.put("pushsound", u.pushsound);
        d.put("pushyn", u.pushyn);
        d.put("hidemessage", false);
        d.put("automeadd", u.automeadd);
        d.put("userphonekey", c.token);
        d.put("srcPhotoPath", u.photo);
        d.put("photoPath", u.photo);
        d.put("photoThumbPath", u.thumb);
        d.put("searchAvailable", "Y".equals(u.searchAvailable));
        d.put("searchId", u.searchId);
        c.out.put("loginresult", true);
        c.out.put("cid", u.key);
        c.out.put("cpw", c.token);
        c.out.put("data", d);
        c.out.put("qrcode", qrcode(u));
        // Stamps reach the server only through uploads no screen makes, so the account owns none.
        c.out.put("stamp", new ArrayList<>());
    }

    /** Sets a new random password for the address and mails it. */
    private void saveprivatepassword(Call c) {
        State.User u = byEmail(c.p("email"), null);
        if (u == null) {
            c.out.put("resetresult", -1);
            return;
        }
        u.password = st.randomText(8);
        String mail = "Your new password: " + u.password;
        st.mails.put(u.email.toLowerCase(), mail);
        System.out.println("[stubserver] mail to " + u.email + ": " + mail);
        c.out.put("resetresult", 100);
    }

    private void retiremember(Call c) throws Fail {
        State.User me = c.me();
        if (!me.key.equals(c.p("retireduserkey"))) throw new Fail(StubServer.E_BAD_REQUEST, "not your account");
        for (State.Room r : new ArrayList<>(st.rooms.values())) {
            if (r.members.containsKey(me.key)) st.leaveAndTell(r, me);
        }
        me.retired = true;
        me.changed = st.now();
        st.sessions.values().removeIf(me.key::equals);
        if (me.uuid != null) st.deviceUser.remove(me.uuid, me.key);
        st.pushFriendChange(me, "r.m");
        c.out.put("retiredresult", true);
    }

    // ---------------------------------------------------------------- news and help

    private void faq(Call c) {
        long min = c.l("minfaqno", 0);
        int count = (int) c.l("count", 30);
        List<Object> l = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> f : st.faqs) {
            if ((Long) f.get("faqid") <= min) continue;
            if (l.size() >= count) {
                more = true;
                break;
            }
            l.add(f);
        }
        c.out.put("faqlist", l);
        c.out.put("hasnext", more);
    }

    private void notice(Call c) throws Fail {
        State.User me = c.me();
        int page = (int) Math.max(1, c.l("page", 1)), num = (int) Math.max(1, c.l("listnum", 20));
        long now = st.now();
        List<Object> all = new ArrayList<>();
        for (Map<String, Object> n : st.notices) {
            if (!c.b("allType", true) && !String.valueOf(n.get("type")).equals(c.p("type"))) continue;
            if (!c.b("allTime", true) && ((Long) n.get("starttime") > now || (Long) n.get("endtime") < now)) continue;
            all.add(n);
        }
        int from = Math.min(all.size(), (page - 1) * num);
        c.out.put("inviteUrl", st.baseUrl + "/invite?rkey=" + me.qrRkey + "&enc=" + me.qrEnc);
        c.out.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + num))));
    }

    // ---------------------------------------------------------------- profile

    private void changemyphoto(Call c) throws Fail {
        State.User me = c.me();
        byte[] img = c.files.get("images");
        if (img == null) throw new Fail(StubServer.E_BAD_REQUEST, "no image");
        setPhoto(me, img);
        profileChanged(me);
        c.out.put("changeresult", true);
    }

    private void changenickname(Call c) throws Fail {
        State.User me = c.me();
        String nick = c.p("nickaname") == null ? "" : c.p("nickaname").trim();
        if (nick.isEmpty() || nick.length() > 20) throw new Fail(StubServer.E_INVALID_NAME, "invalid nickname");
        me.nickname = nick;
        profileChanged(me);
    }

    private void changecomment(Call c) throws Fail {
        State.User me = c.me();
        me.comment = c.p("comment") == null ? "" : c.p("comment");
        profileChanged(me);
        c.out.put("changeresult", true);
    }

    /** Answers resultdetail "DUP" when another user has the id, else "OK" after saving it. */
    private void setsearchid(Call c) throws Fail {
        State.User me = c.me();
        String id = c.p("searchid");
        if (id == null) throw new Fail(StubServer.E_BAD_REQUEST, "no id");
        id = id.trim();
        for (State.User u : st.users.values()) {
            if (u != me && !u.retired && id.equalsIgnoreCase(u.searchId)) {
                c.out.put("resultdetail", "DUP");
                return;
            }
        }
        me.searchId = id;
        me.changed = st.now();
        c.out.put("resultdetail", "OK");
    }

    private void changesearchavailable(Call c) throws Fail {
        c.me().searchAvailable = "N".equals(c.p("searchavailable")) ? "N" : "Y";
    }

    private void deletemyphoto(Call c) throws Fail {
        State.User me = c.me();
        me.photo = me.thumb = null;
        profileChanged(me);
    }

    private void bigsizeimage(Call c) throws Fail {
        c.me();
        State.User u = st.user(c.p("targetUserkey"));
        c.out.put("srcPhotoPath", u == null ? null : u.photo);
    }

    // ---------------------------------------------------------------- settings

    /** Keeps what e-mail login hands back (the in-app alarm switches stay on the device). */
    private void changepushset(Call c) throws Fail {
        State.User me = c.me();
        me.pushyn = c.b("pushyn", me.pushyn);
        if (c.p("pushsound") != null) me.pushsound = c.p("pushsound");
        me.pushngstart = c.p("pushngstart");
        me.pushngend = c.p("pushngend");
        if (c.b("allChangePushsound", false)) {
            for (State.Room r : st.rooms.values()) {
                State.Member m = r.members.get(me.key);
                if (m != null) m.btype = me.pushsound;
            }
        }
        c.out.put("changeresult", true);
    }

    private void changeautoregist(Call c) throws Fail {
        State.User me = c.me();
        me.automeadd = c.b("automeadd", me.automeadd);
        c.out.put("changeresult", true);
    }

    /** Sets the e-mail address and/or the password; an empty field stays as it is. */
    private void changemailpwd(Call c) throws Fail {
        State.User me = c.me();
        String email = c.p("email") == null ? null : c.p("email").trim();
        if (email != null && byEmail(email, me) != null) throw new Fail(StubServer.E_DUP_MAIL, "address in use");
        if (email != null) me.email = email;
        if (c.p("pwd") != null) me.password = c.p("pwd").trim();
    }

    private void checkmailpwd(Call c) throws Fail {
        State.User me = c.me();
        String email = c.p("email");
        c.out.put("existaccount", me.email != null && email != null && me.email.equalsIgnoreCase(email.trim())
                && me.password != null && me.password.equals(c.p("pwd") == null ? null : c.p("pwd").trim()));
    }

    /** A report on a user; the reporter also blocks the user. */
    private void notifyUser(Call c) throws Fail {
        State.User me = c.me();
        State.User x = st.user(c.p("targetUserkey"));
        if (x == null || x == me) throw new Fail(StubServer.E_NO_USER, "no such user");
        Map<String, Object> rep = new LinkedHashMap<>();
        rep.put("reporter", me.key);
        rep.put("target", x.key);
        rep.put("reasonType", c.p("reasonType"));
        st.reports.add(rep);
        st.setRelation(me, x, State.BLOCKED);
        c.out.put("changeresult", true);
    }

    // ---------------------------------------------------------------- stamps

    /** The caller's stamps made public; no screen uploads stamps, so the caller has none. */
    private void cachedmylist(Call c) throws Fail {
        c.me();
        c.out.put("data", new ArrayList<>());
    }

    private void todayrecolist(Call c) throws Fail {
        c.me();
        int page = (int) Math.max(1, c.l("page", 1)), num = (int) Math.max(1, c.l("listnum", 10));
        int from = Math.min(st.recommendations.size(), (page - 1) * num);
        c.out.put("list", new ArrayList<>(st.recommendations.subList(from, Math.min(st.recommendations.size(), from + num))));
    }

    // ---------------------------------------------------------------- helpers

    private State.User byEmail(String email, State.User except) {
        if (email == null) return null;
        for (State.User u : st.users.values()) {
            if (u != except && !u.retired && email.trim().equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    private void setPhoto(State.User u, byte[] img) {
        String[] urls = st.storeImage(img, 200);
        u.photo = urls[0];
        u.thumb = urls[1];
    }

    private void profileChanged(State.User me) {
        me.changed = st.now();
        st.pushFriendChange(me, "f.c");
    }

    private static Map<String, Object> qrcode(State.User u) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("enc", u.qrEnc);
        q.put("rkey", u.qrRkey);
        return q;
    }
}
