/*
 * Immutable value pairing an identifier string with one action from the fixed Types enum.
 */
package cfm;

public final class GuiCommand
{
    public enum Types{NULL, START, CANCEL, BUILD_DEVICE_LIST, BUILD_DEVICE_LIST_INSTALL, DOWNLOAD_FILES_INSTALL, SHOW_ADVANCED, SHOW_BASIC, PROGRAM, PROGRAM_ALL, GET_PACKAGE_INFO, READ_CORE, TERMINATE,
    SAVE_DEBUG_INFO, SET_LANGUAGES_VISIBLE, SET_LANGUAGES_HIDE, SET_VARIANT_VISIBLE, SET_VARIANT_HIDE, SHOW_CONNECTIONS, SUPPRESS_CONNECTION_DIALOG, WORK_OFFLINE,
    WORK_ONLINE, CFM_UPDATES, INSTALL_PACKAGES, SHOW_DETAILS, AUX_CONNECT, RESET_DEVICE, DEBUG1, DEBUG2, DEBUG3, DEBUG4, TOGGLE_PACKET_TRACE};

    /**
     * Both fields are final and set only in the constructor, so a command never changes after
     * creation; neither is checked for null.
     */
    public final String identifier;
    public final Types type;

    public GuiCommand(String identifier, Types type)
    {
        this.identifier = identifier;
        this.type = type;
    }
}
