/*
 * Part of the stand-in for the client's backend server, not the real one. A service that
 * handles [P2P] frames, registered in Server.registerServices() either by recipient name
 * (e.g. "IM_SERVICE", "EMAIL_SERVICE") or by channel for frames sent to "SERVER"
 * (e.g. ".cntc").
 */
package standin;

import java.io.IOException;

public interface Service {
    /**
     * Called on the sender's connection thread for each frame routed here. Answer with
     * from.send(frame.reply(NAME, from.user(), payload)); push to others with
     * from.server().sendToUser(user, frame). An exception is logged and the frame dropped; the
     * connection stays open.
     */
    void onFrame(Session from, Frame frame) throws IOException;
}
