package com.norsarel.orderman.communicationservices;

/**
 * Used to indicate that the local host rejected a session.
 */
public class SessionRejectedException extends Exception {
    /**
     * These codes are matched against the reason number given to MessagingClient.reportRejection.
     */
    enum RejectionReason {
        UNSUPPORTED_PROTOCOL_VERSION(1),
        APPLICATION_SPECIFIC(100);

        private final int code;

        RejectionReason(int code) {
            this.code = code;
        }

        /**
         * Any unlisted code, e.g. 2, returns null, which is why getReason() may return null.
         */
        static RejectionReason getByCode(int code) {
            for (RejectionReason reason : RejectionReason.values()) {
                if (reason.code == code) {
                    return reason;
                }
            }

            return null;
        }
    }

    private final RejectionReason reason;

    /**
     * Constructs a SessionRejectedException object.
     * @param message Message describing why the session is rejected.
     */
    public SessionRejectedException(String message) {
        // The public constructor always records APPLICATION_SPECIFIC.
        super(message);
        this.reason = RejectionReason.APPLICATION_SPECIFIC;
    }

    /**
     * Constructs a SessionRejectedException object with a specific reason and
     * description string.
     * @param reason Specific reason for the rejection.
     * @param message Message describing why the session is rejected.
     */
    SessionRejectedException(RejectionReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * Gets the specific reason for the rejection. May be null if it is
     * unspecified or unavailable.
     * @return Specific rejection reason, or null.
     */
    public RejectionReason getReason() {
        return reason;
    }
}
