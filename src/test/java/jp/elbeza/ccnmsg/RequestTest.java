/*
 * Checks how a friend-list request reports its outcome through CocoResultModel. friendList starts
 * a FriendThread for the list module, stores the model that its completion listener delivers, and
 * polls until one arrives. One test expects a refusal to keep the server's own error code. The
 * other stops the server first and expects the generic request-failure code instead.
 */
package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import jp.elbeza.android.common.Variables;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;

/** The request envelope every job rests on: failures keep the server's code, no answer is a request failure. */
public class RequestTest extends AppTestBase {

    private static CocoResultModel friendList() {
        // The listener runs on the request thread while the test thread polls, so the result is
        // shared through an AtomicReference; null means no answer has come yet.
        AtomicReference<CocoResultModel> result = new AtomicReference<>();
        FriendThread thread = new FriendThread(FriendThread.MODULE_LIST);
        thread.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel rm, Object data) {
                result.set(rm);
            }
        });
        thread.start();
        AppRun.waitUntil("the friend list answer", () -> result.get() != null);
        return result.get();
    }

    @Test
    public void refusalKeepsTheServersCode() {
        // Every registered user is created in a test, so a bare run has no session and the refusal
        // path is taken.
        CocoResultModel rm = friendList(); // no session yet: the server refuses
        assertFalse(rm.isSuccess());
        assertEquals(6201, rm.getEcode());
    }

    @Test
    public void noAnswerIsARequestFailure() {
        // With the server stopped no answer can arrive, so the thread itself must produce the
        // failure model.
        AppRun.server().stop();
        CocoResultModel rm = friendList();
        assertFalse(rm.isSuccess());
        assertEquals(Variables.Error.ERR_SERVER_REQ_FAIL, rm.getEcode());
    }
}
