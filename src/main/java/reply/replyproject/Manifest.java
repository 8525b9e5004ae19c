package reply.replyproject;

/**
 * Interface to the permissions declared by the application
 */
public final class Manifest {

    /**
     * Contains the various permission strings of the application
     */
    public static final class permission {

        /**
         * Permission name built from the application package plus the C2D_MESSAGE suffix.
         */
        public static final String C2D_MESSAGE = "reply.replyproject.permission.C2D_MESSAGE";
    }

}
