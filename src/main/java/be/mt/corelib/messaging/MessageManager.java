/*
 * Owns one Smack XMPP TCP connection to a keyhole server chosen at random. It logs in with the
 * keyhole token once the socket connects, publishes the user's presence status, and adds tagged
 * contacts to the roster. Provisioning and sync callbacks create the connection and enable it,
 * several of them on background threads, because connecting blocks. mConnection is the shared
 * state. It is built lazily by several entry points and set back to null on disable and reset, and
 * the next enable then builds a fresh one. Incoming messages go either to a tag sync or to the
 * message listeners. Roster events are passed on to the presence listeners.
 */
package be.mt.corelib.messaging;

import static be.mt.corelib.util.DebugLog.LogCategory.PRESENCING;
import static be.mt.corelib.util.DebugLog.LogCategory.Testing;
import static be.mt.corelib.util.DebugLog.LogCategory.XMPP;

import android.content.Context;

import be.mt.cherry.contacts.ContactsUtil;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.prefs.Prefs;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.provisioning.auth.AuthManager;
import be.mt.corelib.provisioning.auth.token.KeyholeToken;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.sync.Syncable;
import be.mt.corelib.util.DebugLog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.SocketFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Manager for the XMPP connection.
 */
public class MessageManager implements Provisionable, Syncable {

    /**
     * Maps to presence: ONLINE sends available/available, BUSY sends available/dnd, and INVISIBLE
     * sends unavailable/away.
     */
    public static enum Status {ONLINE, INVISIBLE, BUSY}

    /**
     * Only when this body arrives from SYSTEM_USER with the notification subject does a tag sync
     * start, and the message listeners never see it.
     */
    private static final String NOTIFICATION_BODY_TAGGING_UPDATES = "new_tagging_updates";

    private static final String SUBJECT_NOTIFICATION = "notification";

    /**
     * User to pull new tagging data from.
     */
    private static final String SYSTEM_USER = "system@messaging.example";
    /**
     * Combined with SecurityMode.required in getConfiguration, the stream must use TLS on this
     * port.
     */
    private static final int XMPP_PORT = 443;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so the roster is pushed at most once an hour.
     */
    private static final long ROSTER_UPDATE_MIN_INTERVAL_MILLIS = 60L * 60 * 1000;
    /**
     * Passed as the service name to the configuration. updateRoster writes out the same domain
     * literally in the user addresses it builds.
     */
    private static final String XMPP_SERVICE_NAME = "messaging.example";


    private final AuthManager mAuthManager;
    private final Context mContext;
    /**
     * Listeners are appended by addMessageListener and iterated on the packet listener's callback.
     */
    private final List<MessageListener> mMessageListeners = new ArrayList<MessageListener>();
    /**
     * Copy-on-write, so roster callbacks can iterate while listeners are added or removed.
     */
    private final List<PresenceListener> mPresenceListeners = new CopyOnWriteArrayList<PresenceListener>();
    private final KeyholeHelper mKeyholeProvider;
    private XMPPConnection mConnection;
    /**
     * Each roster callback only logs and then notifies the listeners. Listeners must call
     * getPresence themselves to learn what changed.
     */
    private RosterListener mRosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            DebugLog.i(PRESENCING, "Presence entriesAdded: " + addresses);
            notifyListeners();
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            DebugLog.i(PRESENCING, "Presence entriesDeleted: " + addresses);
            notifyListeners();
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {

            DebugLog.i(PRESENCING, "Presence entriesUpdated: " + addresses);
            notifyListeners();
        }

        @Override
        public void presenceChanged(Presence presence) {
            DebugLog.i(PRESENCING,
                    "Presence changed: " + presence.getFrom() + " " + presence);
            notifyListeners();
        }

        void notifyListeners() {
            for (PresenceListener l : mPresenceListeners) {
                l.onPresenceChanged();
            }
        }
    };
    /**
     * Connection-related events.
     *
     */
    private ConnectionListener mConnectionListener = new ConnectionListener() {

        // reconnectingIn fires repeatedly during a countdown. This flag lets only the first call
        // be logged until another connection event sets it again.
        private boolean mLogReconnectionTime = true;

        // Starting at 0 makes the first authentication always update the roster. This listener
        // instance is added to every new connection, so the timestamp outlives any single
        // connection.
        private long mLastRosterUpdateMillis = 0;

        @Override
        public void connected(XMPPConnection xmppConnection) {
            DebugLog.i(XMPP, "ConnectionListener.connected");
            // Reads the field rather than the callback argument, so nothing happens once a reset
            // or disable has set mConnection to null.
            if (mConnection != null) {
                Roster roster = mConnection.getRoster();
                // Accepting all subscriptions lets contacts subscribe without a prompt. The roster
                // listener is attached before login, so roster events from login onward reach it.
                roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                roster.addRosterListener(mRosterListener);
                try {
                    KeyholeToken token = mAuthManager.getAuthToken(KeyholeToken.class);
                    DebugLog.i(XMPP, "Login...");
                    mConnection.login(token.getUsername(), token.getXmppPassword(),
                            token.getResource());
                } catch (SASLErrorException e) {
                    // Try to get a new XMPP password
                    DebugLog.i(XMPP, "Failed to connect. Re-fetching Xmpp password from osprey.", e);
                    // The login is not retried here. The next connected callback fetches the new
                    // token.
                    mAuthManager.invalidateAuthToken(KeyholeToken.class);

                } catch (XMPPException | IOException e) {
                    DebugLog.i(XMPP, "Login Failed", e);
                } catch (SmackException e) {
                    // AlreadyLoggedInException is ignored silently. Other Smack failures are only
                    // logged.
                    if (!(e instanceof SmackException.AlreadyLoggedInException)) {
                        DebugLog.i(XMPP, "Login Failed", e);
                    }
                } catch (ProvisioningException e) {
                    DebugLog.i(XMPP, "Login Failed", e);
                    // A failed token lookup also drops the token, so the next attempt provisions a
                    // new one.
                    mAuthManager.invalidateAuthToken(KeyholeToken.class);
                }
                mLogReconnectionTime = true;
            }
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection) {
            DebugLog.i(XMPP, "ConnectionListener.authenticated");
            DebugLog.i(XMPP, "Update status...");
            // updateStatus sends nothing while the connection is down. Resending mStatus here
            // delivers a status that was chosen while offline.
            updateStatus(mStatus);
            updateRosterIfRequired();
            mLogReconnectionTime = true;
        }

        @Override
        public void connectionClosed() {
            DebugLog.i(XMPP, "ConnectionListener.connectionClosed");
            mLogReconnectionTime = true;
        }

        @Override
        public void connectionClosedOnError(Exception exception) {
            DebugLog.i(XMPP, "ConnectionListener.connectionClosedOnError", exception);
            mLogReconnectionTime = true;
            // Errors that close the connection also drop the token, so the next login fetches
            // fresh credentials; not a conflict, where a newer session of this user took over and
            // a new connection would in turn push that one out.
            if (!(exception instanceof XMPPException.StreamErrorException && "conflict".equals(
                    ((XMPPException.StreamErrorException) exception).getStreamError().getCode()))) {
                mAuthManager.invalidateAuthToken(KeyholeToken.class);
            }
        }

        @Override
        public void reconnectingIn(int seconds) {
            // For example, three countdown calls of 10, 9 and 8 seconds log only 10, until another
            // event sets the flag again.
            if (mLogReconnectionTime) {
                DebugLog.i(XMPP, "ConnectionListener.reconnectingIn: " + seconds + " s.");
                mLogReconnectionTime = false;
            }
        }

        @Override
        public void reconnectionFailed(Exception exception) {
            DebugLog.i(XMPP, "ConnectionListener.reconnectionFailed", exception);
            mLogReconnectionTime = true;
        }

        @Override
        public void reconnectionSuccessful() {
            DebugLog.i(XMPP, "ConnectionListener.reconnectionSuccessful");
            mLogReconnectionTime = true;
        }

        // The timestamp is set before the attempt, so a failed update also waits a full hour. For
        // example, if the last update was at t and a reauthentication comes at t + 30 min, it is
        // skipped; one at t + 60 min runs.
        private void updateRosterIfRequired() {
            long currentMillis = System.currentTimeMillis();
            if (currentMillis - mLastRosterUpdateMillis >= ROSTER_UPDATE_MIN_INTERVAL_MILLIS) {
                mLastRosterUpdateMillis = currentMillis;
                DebugLog.i(XMPP, "Update roster...");
                try {
                    updateRoster(mConnection.getRoster());
                } catch (IOException e) {
                    DebugLog.i(XMPP, "Failed to update roster...", e);
                }
            }
        }
    };


    /**
     * Loaded from Prefs in the constructor. It changes only through setPresenceStatus, which
     * stores it back.
     */
    private Status mStatus;

    public MessageManager(AuthManager authManager, Context c, RemoteApiProvider remote) {
        mAuthManager = authManager;
        mContext = c;
        mKeyholeProvider = new KeyholeHelper(c, remote);
        mStatus = Prefs.getPresenceStatus(c);
    }

    /**
     * Assumes there is a keyhole.
     */
    private XMPPConnection initConnection() {
        // The result is null when anything fails. That includes an empty keyhole list, since
        // Random.nextInt(0) throws. The connection returned is not yet connected.
        XMPPConnection result = null;
        try {
            result = new XMPPTCPConnection(getConfiguration());
            result.addConnectionListener(mConnectionListener);
            // The filter admits only Message packets, so the cast below always succeeds.
            result.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {
                    logMessage(packet);
                    Message message = (Message) packet;
                    String from = message.getFrom();
                    String subject = message.getSubject();
                    String body = message.getBody();
                    // Messages are checked in order. A system notification is consumed here, any
                    // other system message goes to onSystemReceived, and everything else goes to
                    // onMessageReceived.
                    if (SYSTEM_USER.equals(from) && SUBJECT_NOTIFICATION.equals(subject)) {
                        if (NOTIFICATION_BODY_TAGGING_UPDATES.equals(body)) {
                            DebugLog.d(Testing, "Received " + NOTIFICATION_BODY_TAGGING_UPDATES + " notification: start syncTags()");
                            BaseApplication.App.TaggingManager.syncTags();
                        }
                    } else if (SYSTEM_USER.equals(from)) {
                        for (MessageListener listener : mMessageListeners) {
                            listener.onSystemReceived(subject, body);
                        }
                    } else {
                        for (MessageListener listener : mMessageListeners) {
                            listener.onMessageReceived(from, subject, body);
                        }
                    }

                }
            }, new PacketTypeFilter(Message.class));

        } catch (Exception e1) {
            DebugLog.e(XMPP, "Failed to initialiaze XMPP connection", e1);
        }
        return result;
    }

    public synchronized boolean getEnabled() {
        // True once the socket is connected, even before login succeeds.
        return mConnection != null && mConnection.isConnected();
    }

    /**
     * Blocks while connecting to the XMPP server.
     */
    public synchronized void setEnabled(boolean value) {
        // A connection is created only when enabling. Disabling with no connection just logs.
        if (value && mConnection == null) {
            mConnection = initConnection();
        }
        if (mConnection == null) {
            // Nothing to do
            DebugLog.i(XMPP,
                    "Cannot connect/disconnect from XMPP (XMPP connection was not initialized)");
        } else {
            // Change the connection status, if it was not already in the desired status.
            try {
                // Returns early when the connection is already in the requested state, so repeated
                // enables do not reconnect.
                if (mConnection.isConnected() == value) {
                    return;
                }
            } catch (NullPointerException e) {
                if (value) {
                    DebugLog.e(XMPP,
                            "Cannot connect to XMPP (failed to initialize the XMPP connection)");
                } else {
                    DebugLog.w(XMPP,
                            "Cannot disconnect from XMPP (XMPP connection was not initialized)");
                }
            }
            if (value) {
                try {
                    DebugLog.i(XMPP, "Connecting...");
                    // Blocks until connected. The connected callback then logs in. On failure the
                    // connection is kept, and the next call tries it again.
                    mConnection.connect();
                } catch (SmackException | IOException | XMPPException e) {
                    DebugLog.i(XMPP, "Failed to connect.", e);
                }
            } else {
                try {
                    mConnection.disconnect();
                } catch (SmackException.NotConnectedException e) {
                    // Nothing to do
                }
                // A disconnected connection is not connected again: its reader thread may still be
                // reading the closed socket. The next enable builds a new one, as onReset does.
                mConnection = null;
            }
        }
    }

    public void addMessageListener(MessageListener listener) {
        // No duplicate check, unlike presence listeners, so the same listener added twice is
        // called twice.
        mMessageListeners.add(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        // Deduplicates by class name, so a second listener of the same class is ignored even if it
        // is a different instance. Removal, in contrast, is by the instance itself.
        for (PresenceListener p : mPresenceListeners) {
            if (p.getClass().toString().equals(listener.getClass().toString())) {
                return;
            }
        }
        mPresenceListeners.add(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        mPresenceListeners.remove(listener);
    }

    public Status getPresenceStatus() {
        return mStatus;
    }


    public void setPresenceStatus(Status status) {
        // Setting the same status is a no-op. Otherwise it is saved, sent if connected, and posted
        // as a sticky EventBus event, so subscribers that register later still get the latest
        // value.
        if (mStatus != status) {
            mStatus = status;
            Prefs.setPresenceStatus(mContext, status);
            updateStatus(status);
            EventBus.getDefault().postSticky(status);
        }
    }

    public Presence getPresence(String user) {
        // Returns null when there is no connection, the roster is null, or user is null.
        return mConnection != null && mConnection.getRoster() != null
                && user != null ? mConnection.getRoster().getPresence(user) : null;
    }

    private ConnectionConfiguration getConfiguration() {
        ConnectionConfiguration config = new ConnectionConfiguration(getKeyholeServer(), XMPP_PORT,
                XMPP_SERVICE_NAME, ProxyInfo.forDefaultProxy());
        config.setCompressionEnabled(false);
        // With reconnection allowed, Smack reconnects on its own after errors, which drives the
        // reconnectingIn and reconnection callbacks above.
        config.setReconnectionAllowed(true);
        config.setRosterLoadedAtLogin(true);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setSocketFactory(SocketFactory.getDefault());
        return config;
    }

    private String getKeyholeServer() {
        // Spreads clients across keyholes. For example, with three URLs, nextInt(3) yields index
        // 0, 1 or 2.
        List<String> keyholes = mKeyholeProvider.getServers();
        int keyholeCount = keyholes.size();
        Random rand = new Random();
        return keyholes.get(rand.nextInt(keyholeCount));
    }

    private void logMessage(Packet packet) {
        if (!(packet instanceof Message)) {
            String from = packet.getFrom();
            DebugLog.i(XMPP, "-------Unknown packet received from " + from + ":\n " + packet.toXML());
        } else {
            Message msg = (Message) packet;
            DebugLog.i(XMPP, "---------Message received: "
                    + msg.getSubject() + ", '"
                    + msg.getBody() + "' from "
                    + msg.getFrom());
        }
    }

    private void updateRoster(Roster roster) throws IOException {
        HashMap<String, Long> contacts = ContactsUtil.getTaggedContacts(mContext);
        for (long endUserId : contacts.values()) {
            String userName = "enduser_" + endUserId + "@messaging.example";
            if (!roster.contains(userName)) {
                try {
                    roster.createEntry(userName, userName, null);
                } catch (SmackException.NotLoggedInException | SmackException.NoResponseException | SmackException.NotConnectedException | XMPPException.XMPPErrorException e) {
                    throw new IOException(e);
                }
            }
        }
    }

    private void updateStatus(Status status) {
        if (mConnection != null && mConnection.isConnected()) {
            // Status text is always cleared to the empty string.
            Presence presence = new Presence(status == Status.INVISIBLE ? Presence.Type.unavailable : Presence.Type.available);
            presence.setMode(getModeForStatus(status));
            presence.setStatus("");
            try {
                mConnection.sendPacket(presence);
            } catch (SmackException.NotConnectedException e) {
                DebugLog.i(XMPP, "Failed to send status packet.");
            }
        }
    }

    private Presence.Mode getModeForStatus(Status status) {
        switch (status) {
            case ONLINE:
                return Presence.Mode.available;
            case BUSY:
                return Presence.Mode.dnd;
            case INVISIBLE:
                return Presence.Mode.away;
            default:
                return Presence.Mode.available;
        }
    }

    @Override
    public void onProvisioningCheck(ProvisioningManager manager) throws ProvisioningException {
        // The connection is built on the caller's thread, but connecting happens on a new thread
        // because setEnabled blocks.
        if (mConnection == null) {
            mConnection = initConnection();
        }
        if (!getEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    setEnabled(true);
                }
            }).start();
        }
    }

    /**
     * Fetches the list of available keyholes.
     */
    @Override
    public void onProvisioning(ProvisioningManager manager)
            throws ProvisioningException, IOException {
        try {
            // Refreshing first means a connection built below picks from the fresh list. An
            // existing connection keeps its current server.
            mKeyholeProvider.refreshServers(mAuthManager);
            if (mConnection == null) {
                mConnection = initConnection();
            }
        } catch (ProvisioningException e) {
            // Any ProvisioningException, including one from refreshServers, is rethrown with the
            // auth manager's intent. IOException propagates as is.
            throw new ProvisioningException(mAuthManager.getIntent());
        }
    }

    @Override
    public void onReset(ProvisioningManager manager) {
        // Drops and disconnects the old connection; setEnabled then builds a new one with
        // a freshly chosen server.
        final XMPPConnection oldConnection = mConnection;
        mConnection = null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Disconnecting happens off the caller's thread, before setEnabled connects the
                // replacement.
                if (oldConnection != null) {
                    try {
                        oldConnection.disconnect();
                    } catch (SmackException.NotConnectedException e) {
                        // Nothing to do
                    }
                }
                setEnabled(true);
            }
        }).start();
    }

    @Override
    public void sync(AuthManager authManager) throws ProvisioningException, IOException {
        // Fetches keyholes only when they are stale, then connects on the calling thread, which
        // blocks.
        mKeyholeProvider.sync(authManager);
        setEnabled(true);
    }

    @Override
    public void syncOnAppLaunch(AuthManager authManager) throws ProvisioningException, IOException {
        // A launch runs the same interval check as a regular sync.
        sync(authManager);
    }
}
