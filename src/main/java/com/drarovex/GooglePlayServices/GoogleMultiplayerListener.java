/*
 * Receives every real-time multiplayer callback from the Games API and hands each one straight to
 * native code. Every method is declared native and has no Java body, so one instance can be
 * registered as room, room-status, message-received, invitation and reliable-send listener at
 * once. The Java side keeps no state; how the events are handled, and in what order they are
 * expected, is decided entirely in native code.
 */
package com.drarovex.GooglePlayServices;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.List;

/**
 * One object implements all five listener interfaces, so the same instance can be passed wherever
 * the real-time API asks for any of them.
 */
public class GoogleMultiplayerListener
implements RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback
{
    /**
     * Fires when another player invites this one; the Invitation is passed to native code
     * unchanged.
     */
    @Override
    public native void onInvitationReceived(final Invitation invitation);

    @Override
    public native void onInvitationRemoved(final String invitationId);

    /**
     * statusCode is the Games status for the create request, and room holds the new room when it
     * succeeded.
     */
    @Override
    public native void onRoomCreated(final int statusCode,
            final Room room);

    @Override
    public native void onJoinedRoom(final int statusCode,
            final Room room);

    /**
     * Gives only the id of the room that was left, not a Room object.
     */
    @Override
    public native void onLeftRoom(final int statusCode,
            final String roomId);

    @Override
    public native void onRoomConnected(final int statusCode,
            final Room room);

    @Override
    public native void onPeerInvitedToRoom(final Room room,
            final List<String> participantIds);

    @Override
    public native void onPeersConnected(final Room room,
            final List<String> participantIds);

    @Override
    public native void onPeersDisconnected(final Room room,
            final List<String> participantIds);

    /**
     * P2P callbacks carry a single participant id, while the peer callbacks above carry a list.
     */
    @Override
    public native void onP2PConnected(final String participantId);

    @Override
    public native void onP2PDisconnected(final String participantId);

    @Override
    public native void onRoomConnecting(final Room room);

    @Override
    public native void onRoomAutoMatching(final Room room);

    @Override
    public native void onPeerJoined(final Room room,
            final List<String> participantIds);

    @Override
    public native void onPeerLeft(final Room room,
            final List<String> participantIds);

    @Override
    public native void onConnectedToRoom(final Room room);

    @Override
    public native void onDisconnectedFromRoom(final Room room);

    @Override
    public native void onPeerDeclined(final Room room,
            final List<String> participantIds);

    /**
     * tokenId is the token returned when the reliable message was sent, which lets native code
     * match this delivery result to its send.
     */
    @Override
    public native void onRealTimeMessageSent(final int statusCode,
            final int tokenId,
            final String recipientParticipantId);

    /**
     * Incoming real-time messages, reliable or unreliable, arrive here.
     */
    @Override
    public native void onRealTimeMessageReceived(final RealTimeMessage realTimeMessage);
}
