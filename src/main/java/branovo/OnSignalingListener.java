package branovo;

/**
  signaling event listener
 */
public interface OnSignalingListener {
    /**
     * event notification of successful invitation
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInviteeAccepted(java.lang.String invitationListOnSuccIn);

    /**
     * event notification of rejected invitation
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInviteeRejected(java.lang.String invitationListOnSuccIn);

    /**
     * event notification of invitation timeout
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInvitationTimeout(java.lang.String invitationListOnSuccIn);

    /**
     * notification of receiving new invitation
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onReceiveNewInvitation(java.lang.String invitationListOnSuccIn);

    /**
     * event notification of invitation cancellation
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInvitationCancelled(java.lang.String invitationListOnSuccIn);

    /**
     * hang-up event notification
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onHangUp(java.lang.String invitationListOnSuccIn);

    /**
     * other client device have accepted the invitation.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInviteeAcceptedByOtherDevice(java.lang.String invitationListOnSuccIn);

    /**
     * other client device have rejected the invitation.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onInviteeRejectedByOtherDevice(java.lang.String invitationListOnSuccIn);

    /**
     * received a custom signaling.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onReceiveCustomSignal(java.lang.String invitationListOnSuccIn);

    /**
     * stream change event notification in a meeting scenario.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onStreamChange(java.lang.String invitationListOnSuccIn);

    /**
     * the participant has joined meeting room.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onRoomParticipantConnected(java.lang.String invitationListOnSuccIn);

    /**
     * the participant has left the room.
     *
     * @param invitationListOnSuccIn invitation list
     */
    void onRoomParticipantDisconnected(java.lang.String invitationListOnSuccIn);
}
